/*
 * Wraps an array as a fixed-size List backed by it, or a single element as a singleton List.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListBuilders {
    public static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static List argsOf(Object element) {
        return Collections.singletonList(element);
    }
}
