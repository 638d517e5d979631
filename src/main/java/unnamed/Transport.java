package unnamed;

import java.util.List;

/** The quirks found for this device. */
public final class Transport {
    public final List<?> items;

    public Transport(List<?> items) {
        this.items = items;
    }

    /** The quirk of that class, or null when the device doesn't have it. */
    public Object get(Class<?> type) {
        for (Object item : items) {
            if (type.isInstance(item)) {
                return item;
            }
        }
        return null;
    }
}
