/*
 * Yields each int from first to last in ascending order, as primitive ints or as boxed Integers.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks first..last by one. */
public class IndexIterator implements Iterator<Integer> {
    public final int last;
    public boolean hasNext;
    private int next;

    public IndexIterator(int first, int last) {
        this.last = last;
        this.hasNext = first <= last;
        this.next = first;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        if (!hasNext) throw new NoSuchElementException();
        int value = next;
        // Stopping at last instead of incrementing past it avoids overflow when last is
        // Integer.MAX_VALUE.
        if (value == last) hasNext = false; else next++;
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
