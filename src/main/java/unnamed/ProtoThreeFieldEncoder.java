/*
 * Registers three field configurations, tags 1 to 3, each using the default encoding strategy,
 * when the class is first loaded. encode always throws.
 */
package unnamed;

@SuppressWarnings({"unused", "UnnecessaryModifier"})
public final class ProtoThreeFieldEncoder implements ObjectEncoder {
    public static final ProtoThreeFieldEncoder INSTANCE = new ProtoThreeFieldEncoder();

    @Override
    public final void encode(Object value, Object ctx) {
        // Throws the exception that unsupported builds for the value, so nothing is written and
        // ctx is never used.
        throw DataEncoderRegistry.unsupported(value);
    }

    static {
        // Each config is paired with ProtoFieldSpec and then registered, in tag order.
        DataEncoderRegistry.register(
                DataEncoderRegistry.configure(
                        ProtoFieldSpec.class,
                        new ProtoFieldConfig(1, EncodingStrategy.DEFAULT)
                )
        );
        DataEncoderRegistry.register(
                DataEncoderRegistry.configure(
                        ProtoFieldSpec.class,
                        new ProtoFieldConfig(2, EncodingStrategy.DEFAULT)
                )
        );
        DataEncoderRegistry.register(
                DataEncoderRegistry.configure(
                        ProtoFieldSpec.class,
                        new ProtoFieldConfig(3, EncodingStrategy.DEFAULT)
                )
        );
    }
}
