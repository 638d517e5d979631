package unnamed;

/**
 * Stand-in for the Flutter engine's reply: a value, an error, or not implemented.
 */
public interface ChannelResult extends MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
