package unnamed;

import java.util.Map;

public abstract class OptionSnapshots {
    /** An unmodifiable copy of the options as they are now. */
    public static Map<OptionKey, Object> of(MutableOptionSet options) {
        return Map.copyOf(options.options);
    }
}
