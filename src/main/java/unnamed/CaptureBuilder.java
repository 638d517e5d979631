package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the options of a capture request; later bundles override earlier ones. */
public final class CaptureBuilder {
    public final Map<OptionKey, Object> options = new LinkedHashMap<>();

    public void addOptions(OptionBundle bundle) {
        options.putAll(bundle.options);
    }
}
