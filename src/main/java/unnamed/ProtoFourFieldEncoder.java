/*
 * Registers four field configurations, tags 1 to 4, each using the default encoding strategy, when
 * the class is first loaded. encode itself accepts no value and always throws.
 */
package unnamed;

@SuppressWarnings({"unused", "UnnecessaryModifier"})
public final class ProtoFourFieldEncoder implements ObjectEncoder {
    // Reading INSTANCE initialises the class, which runs the registrations in the static block
    // below once.
    public static final ProtoFourFieldEncoder INSTANCE = new ProtoFourFieldEncoder();

    @Override
    public final void encode(Object value, Object ctx) {
        // Throws the exception that unsupported builds for the value, so nothing is written and
        // ctx is never used.
        throw DataEncoderRegistry.unsupported(value);
    }

    static {
        // configure pairs ProtoFieldSpec with each tag's config and register records the result,
        // in tag order.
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
        DataEncoderRegistry.register(
                DataEncoderRegistry.configure(
                        ProtoFieldSpec.class,
                        new ProtoFieldConfig(4, EncodingStrategy.DEFAULT)
                )
        );
    }
}
