/*
 * Holds a LiteMessage default instance in a single final field.
 */
package unnamed;

public final class MessageBuilder {
    public final LiteMessage defaultInstance;

    public MessageBuilder(LiteMessage defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
