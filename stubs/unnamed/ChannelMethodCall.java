package unnamed;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call: the method name and its map of arguments.
 */
public final class ChannelMethodCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelMethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
