package unnamed;

/** Stands for null where a value can't be null. */
public final class NullPlaceholder {
    public static final NullPlaceholder INSTANCE = new NullPlaceholder();

    private NullPlaceholder() {
    }
}
