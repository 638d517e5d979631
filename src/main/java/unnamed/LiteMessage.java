package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A protobuf-lite message. dispatch(n, ..) answers for n = 1 the initialized flag, 3 the schema,
 * 4 a new instance, 5 a builder and 6 the default instance.
 */
public abstract class LiteMessage {
    public static final Map<Class<?>, LiteMessage> defaultInstances = new ConcurrentHashMap<>();

    public static void registerDefaultInstance(Class<?> type, LiteMessage instance) {
        defaultInstances.put(type, instance);
    }

    public abstract Object dispatch(int n, LiteMessage point);
}
