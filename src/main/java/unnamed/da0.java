package unnamed;

import java.util.Objects;

public abstract class da0 {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** Reports a lateinit property read before it was set. */
    public static void c(String name) {
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }
}
