/*
 * Wraps a single value, which may be null, in a final field.
 */
package unnamed;

public final class NullableValue {
    public final Object value;

    public NullableValue(Object value) {
        this.value = value;
    }
}
