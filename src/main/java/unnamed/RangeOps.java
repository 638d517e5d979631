package unnamed;

public abstract class RangeOps {
    /** from..to-1; empty when to <= from. */
    public static IndexRange until(int from, int to) {
        return to <= Integer.MIN_VALUE ? new IndexRange(1, 0) : new IndexRange(from, to - 1);
    }
}
