/*
 * Iterates an EntryList from index 0 upward and rechecks the size on every hasNext call.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class EntryListIterator implements Iterator<Object> {
    private final EntryList list;
    private int index;

    public EntryListIterator(EntryList list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.getSize();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The post-increment returns the current element and then advances.
        return list.get(index++);
    }
}
