/*
 * Declares one callback that encodes a value using a caller-supplied context object.
 */
package unnamed;

public interface ObjectEncoder {
    void encode(Object value, Object ctx);
}
