/*
 * Presents one index of an ArrayBackedMap as a Map.Entry. The entry records the map's modCount
 * when it is created. Each key or value access first calls checkModCount, so the entry throws once
 * the map has been modified. setValue also requires the map to be mutable and writes straight into
 * the map's values array.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

public final class ArrayMapEntry implements Map.Entry, MappedMarker {
    public final ArrayBackedMap map;
    public final int index;
    /**
     * The map's modCount at construction, compared on every access.
     */
    public final int modCount;

    public ArrayMapEntry(final ArrayBackedMap map, final int index) {
        this.map = map;
        this.index = index;
        this.modCount = map.modCount;
    }

    public final void checkModCount() {
        if (this.map.modCount == this.modCount) {
            return;
        }
        throw new ConcurrentModificationException("The backing map has been modified after this entry was obtained.");
    }

    public final boolean equals(final Object o) {
        if (o instanceof Map.Entry) {
            final Map.Entry entry = (Map.Entry)o;
            // Compares with any Map.Entry by key and value, with nulls allowed, as the Map.Entry
            // contract requires. hashCode below matches this by XORing the two hashes, counting
            // null as 0.
            if (Equality.areEqual(entry.getKey(), this.getKey()) && Equality.areEqual(entry.getValue(), this.getValue())) {
                return true;
            }
        }

        return false;
    }

    public final Object getKey() {
        this.checkModCount();
        return this.map.keys[this.index];
    }

    public final Object getValue() {
        this.checkModCount();
        final Object[] values = this.map.values;
        values.getClass();
        return values[this.index];
    }

    public final int hashCode() {
        Object getKey = this.getKey();
        int hashCode;
        if (getKey != null) {
            hashCode = getKey.hashCode();
        } else {
            hashCode = 0;
        }
        Object getValue = this.getValue();
        int hashCode2;
        if (getValue != null) {
            hashCode2 = getValue.hashCode();
        } else {
            hashCode2 = 0;
        }
        return hashCode ^ hashCode2;
    }

    public final Object setValue(final Object o) {
        this.checkModCount();
        this.map.checkIsMutable();
        Object[] values = this.map.values;

        // The values array is allocated lazily, sized to the keys array, the first time a value is
        // set.
        if (values == null) {
            int initialCapacity = this.map.keys.length;
            if (initialCapacity < 0) {
                EdgeLog.argumentError("capacity must be non-negative.");
                return null;
            } else {
                values = new Object[initialCapacity];
                this.map.values = values;
            }
        }

        // Returns the previous value, which is null in a freshly allocated array.
        Object previous = values[this.index];
        values[this.index] = o;
        return previous;
    }

    public final String toString() {
        return this.getKey() + "=" + this.getValue();
    }
}
