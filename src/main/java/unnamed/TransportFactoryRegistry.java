package unnamed;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Holds the quirk settings and hands them to each observer that registers. */
public final class TransportFactoryRegistry {
    public static final TransportFactoryRegistry instance = new TransportFactoryRegistry();

    public final Observers factories = new Observers();

    public static final class Observers {
        /** The settings: quirks forced on for this device (none by default). */
        public volatile List<?> settings = List.of();

        /** Sends the observer the current settings on the executor. */
        public void register(Executor executor, Consumer<Object> observer) {
            List<?> current = settings;
            executor.execute(() -> observer.accept(current));
        }
    }
}
