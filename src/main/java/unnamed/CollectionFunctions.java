/*
 * Copies any iterable into a LinkedHashSet, dropping repeats while keeping first-seen order.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CollectionFunctions {
    public static Set toSet(Iterable items) {
        Set set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
