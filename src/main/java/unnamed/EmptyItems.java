/*
 * Exposes a shared immutable empty List as a raw-typed constant.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class EmptyItems {
    public static final List INSTANCE = Collections.emptyList();
}
