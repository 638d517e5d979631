package unnamed;

public abstract class Ranges {
    /** The ints from start up to, not including, end. */
    public static Iterable<Integer> rangeOf(int start, int end) {
        return () -> new RangeIterator(start, end - 1);
    }
}
