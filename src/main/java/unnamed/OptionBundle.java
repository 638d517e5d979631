/*
 * Holds a map of options keyed by OptionKey in a final field.
 */
package unnamed;

import java.util.Map;

public final class OptionBundle {
    public final Map<OptionKey, Object> options;

    public OptionBundle(Map<OptionKey, Object> options) {
        this.options = options;
    }
}
