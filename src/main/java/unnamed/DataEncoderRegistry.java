package unnamed;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Field descriptors that encoders register (a field's type with its proto config), and the small
 * string and failure helpers the generated code shares.
 */
public abstract class DataEncoderRegistry {
    public static final List<Map.Entry<Class<?>, Object>> descriptors = new CopyOnWriteArrayList<>();

    public static Map.Entry<Class<?>, Object> configure(Class<?> type, Object config) {
        return new AbstractMap.SimpleImmutableEntry<>(type, config);
    }

    public static void register(Map.Entry<Class<?>, Object> descriptor) {
        descriptors.add(descriptor);
    }

    public static RuntimeException unsupported(Object value) {
        return new UnsupportedOperationException("no encoder for " + value);
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static Object createFailure(Throwable exception) {
        return new Result.Failure(exception);
    }
}
