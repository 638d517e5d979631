/*
 * Lite protobuf message whose dispatch answers numbered requests from the runtime. A static
 * initializer creates the default instance and registers it with LiteMessage.
 */
package unnamed;

public final class ProtoConfigMessage extends LiteMessage implements LiteMessageOrBuilder {
    private int flags;

    /**
     * The list field starts as the shared empty list rather than null.
     */
    private ProtoList items = ProtoArrayList.EMPTY;
    private static final ProtoConfigMessage DEFAULT_INSTANCE;
    private String label = "";

    @Override
    public final Object dispatch(final int n, final LiteMessage point) {
        // Cases are indexed by n-1. n=1 returns the byte 1, n=3 a MessageSchema over the default
        // instance, n=4 a new empty message, n=5 a MessageBuilder seeded with the default
        // instance, and n=6 the default instance itself. Any other n returns null.
        switch (n-1) {
            default: {
                return null;
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 4: {
                return new MessageBuilder(DEFAULT_INSTANCE);
            }
            case 3: {
                return new ProtoConfigMessage();
            }
            case 2: {
                final Object[] values = {"", "", ""};
                return new MessageSchema(DEFAULT_INSTANCE, "", values);
            }
            case 0: {
                return (byte)1;
            }
        }
    }


    static {
        LiteMessage.registerDefaultInstance(ProtoConfigMessage.class, DEFAULT_INSTANCE = new ProtoConfigMessage());
    }
}
