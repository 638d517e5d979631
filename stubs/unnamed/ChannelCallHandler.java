package unnamed;

/**
 * Stand-in for the Flutter engine's method-channel handler type (the host is not rebuilt).
 */
public interface ChannelCallHandler {
    void onMethodCall(ChannelMethodCall call, MethodResult result);
}
