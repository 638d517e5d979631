package unnamed;

import java.util.Iterator;

/** A sequence of ranges seen as an Iterable. */
public final class RangeIterable implements Iterable<Object> {
    public final DelimiterRangeSequence sequence;

    public RangeIterable(DelimiterRangeSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator<Object> iterator() {
        return sequence.iterator();
    }
}
