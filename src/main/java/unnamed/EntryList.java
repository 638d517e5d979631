/*
 * Adapts a fixed Object array to OrderedEntries, reading the array directly for size, emptiness
 * and lookup.
 */
package unnamed;

public final class EntryList implements OrderedEntries {
    private final Object[] entries;

    public EntryList(Object[] entries) {
        this.entries = entries;
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    @Override
    public boolean isEmpty() {
        return entries.length == 0;
    }

    @Override
    public Object get(int index) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        return entries[index];
    }
}
