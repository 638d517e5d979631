/*
 * Null-safe equality through Objects.equals, under which null equals only null.
 */
package unnamed;

import java.util.Objects;

public abstract class KotlinIntrinsics {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
