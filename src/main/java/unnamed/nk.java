package unnamed;

public abstract class nk {
    /** collectionSizeOrDefault(10) */
    public static int g(Iterable elements) {
        return IterableUtils.collectionSizeOrDefault(elements);
    }
}
