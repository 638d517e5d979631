package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class mk {
    /** listOf(element) */
    public static <T> List<T> b(T element) {
        return Collections.singletonList(element);
    }

    /** throwIndexOverflow() */
    public static void f() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
