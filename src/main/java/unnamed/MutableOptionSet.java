/*
 * An insertion-ordered, mutable OptionSource; insertOption adds a value or replaces an existing
 * one.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MutableOptionSet implements OptionSource {
    public final Map<OptionKey, Object> options = new LinkedHashMap<>();

    public static MutableOptionSet create() {
        return new MutableOptionSet();
    }

    public void insertOption(OptionKey key, Object value) {
        options.put(key, value);
    }

    @Override
    public boolean containsOption(OptionKey key) {
        return options.containsKey(key);
    }

    @Override
    public Object retrieveOption(OptionKey key) {
        // Returns null both for a missing key and for a key stored with null; containsOption tells
        // the two apart.
        return options.get(key);
    }
}
