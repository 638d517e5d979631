/*
 * Dispatches accept on number: only 6 is handled, storing the provider's result for the value in
 * the shared static TransportHolder.transport.
 */
package unnamed;

import java.util.function.Consumer;

/** Merged lambdas, told apart by number. */
public final class ProviderBinding implements Consumer<Object> {
    public final int number;
    public final ContextProvider provider;

    public ProviderBinding(int number, ContextProvider provider) {
        this.number = number;
        this.provider = provider;
    }

    @Override
    public void accept(Object value) {
        switch (number) {
            case 6:
                // Throws ClassCastException if the provider returns anything but a Transport.
                TransportHolder.transport = (Transport) provider.apply(value);
                return;
            default:
                throw new IllegalStateException("ProviderBinding " + number);
        }
    }
}
