/*
 * Compares two objects with Objects.equals, treating two nulls as equal.
 */
package unnamed;

import java.util.Objects;

public abstract class ObjectEquality {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
