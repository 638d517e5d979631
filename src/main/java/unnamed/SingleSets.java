/*
 * Wraps one element in an immutable single-element set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class SingleSets {
    public static Set of(Object element) {
        return Collections.singleton(element);
    }
}
