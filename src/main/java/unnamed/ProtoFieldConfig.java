/*
 * Pairs a field tag with the EncodingStrategy that encodes it.
 */
package unnamed;

public final class ProtoFieldConfig implements ProtoFieldSpec {
    public final int tag;
    public final EncodingStrategy strategy;

    public ProtoFieldConfig(int tag, EncodingStrategy strategy) {
        this.tag = tag;
        this.strategy = strategy;
    }
}
