/*
 * Small list builders and the append loop that the other collection helpers copy with.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CollectionUtils {
    public static List listOf(Object[] elements) {
        // Arrays.asList keeps the array as its backing, so later writes to elements show through
        // the unmodifiable list.
        return Collections.unmodifiableList(Arrays.asList(elements));
    }

    public static List listOfNotNull(Object element) {
        return element == null ? Collections.emptyList() : Collections.singletonList(element);
    }

    public static void addAll(Iterable elements, Collection target) {
        for (Object element : elements) {
            target.add(element);
        }
    }
}
