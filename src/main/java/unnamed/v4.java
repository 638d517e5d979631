package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class v4 {
    /** listOf(elements) */
    public static <T> List<T> o(T[] elements) {
        return Arrays.asList(elements);
    }
}
