package unnamed;

/**
 * A map kept in arrays: keys[i] maps to values[i]. values stays null until a value is set.
 * modCount changes with each change of the map.
 */
public final class ArrayBackedMap {
    public final Object[] keys;
    public Object[] values;
    public int modCount;
    public boolean isReadOnly;

    public ArrayBackedMap(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    public void checkIsMutable() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
