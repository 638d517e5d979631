package unnamed;

/** The iterator of Ranges.rangeOf: the same walk as IndexIterator. */
public final class RangeIterator extends IndexIterator {
    public RangeIterator(int first, int last) {
        super(first, last);
    }
}
