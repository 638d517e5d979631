/*
 * Provides map helpers for capacity sizing and for strict lookup.
 */
package unnamed;

import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapsUtil {
    /** A HashMap capacity that holds expectedSize entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        // Example: 2 gives 3, and 12 gives 17 because 12/0.75+1 is 17.
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }

    public static Object getValue(Map map, Object key) {
        Object value = map.get(key);
        // containsKey tells a key mapped to null, which returns null, apart from a missing key,
        // which throws.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }
}
