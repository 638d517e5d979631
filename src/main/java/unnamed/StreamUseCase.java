/*
 * Wraps a single long with value-based equality, hashing and text form, for example
 * StreamUseCase(value=5).
 */
package unnamed;

public final class StreamUseCase {
    public final long value;

    public StreamUseCase(long value) {
        this.value = value;
    }

    /**
     * Compares raw longs without creating instances; equals applies the same test.
     */
    public static final boolean valuesEqual(long first, long second) {
        return first == second;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof StreamUseCase) {
            long other = ((StreamUseCase) o).value;
            if (this.value == other) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, which agrees with equals on
        // value.
        return Long.hashCode(value);
    }

    @Override
    public final String toString() {
        return "StreamUseCase(value=" + value + ")";
    }
}
