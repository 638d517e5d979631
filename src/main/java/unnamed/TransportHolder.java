/*
 * Keeps the process-wide Transport in a volatile field and, when the class loads, registers a
 * provider binding with the transport factory registry.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public abstract class TransportHolder {
    public static volatile Transport transport;
    static {
        TransportFactoryRegistry.instance.factories.register(
                TransportContextBuilder.build(),
                new ProviderBinding(6, new ContextProvider(4))
        );
    }

    public static final Transport getTransport() {
        Transport t = transport;
        // Reading before any code has set transport throws the uninitialized-property error for
        // the name all, instead of returning null.
        if (t == null) {
            Intrinsics.throwUninitializedPropertyAccessException("all");
            throw null;
        }
        return t;
    }
}
