package unnamed;

import java.util.Collection;

public abstract class IterableUtils {
    /** The size of a collection, or 10 for any other iterable (a capacity hint). */
    public static int sizeOf(Iterable elements) {
        return elements instanceof Collection ? ((Collection) elements).size() : 10;
    }

    public static int collectionSizeOrDefault(Iterable elements) {
        return sizeOf(elements);
    }
}
