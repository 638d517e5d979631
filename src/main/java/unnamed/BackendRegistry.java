/*
 * Hands out DeliveryBackend instances by name. Each is created on the first request from a factory
 * that BackendFactoryLoader loads for that name, then cached in a map.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final ContextBundle config;
    public final HashMap backends;
    public final BackendFactoryLoader factories;


    public final DeliveryBackend getBackend(String name) {
        // Locking on this makes the check, the creation and the put one step, so concurrent
        // callers for one name share a single backend.
        synchronized (this) {
            if (this.backends.containsKey(name)) {
                return (DeliveryBackend) this.backends.get(name);
            } else {
                CctBackendFactory factory = this.factories.load(name);
                // Without a factory, null is returned and nothing is cached, so a later call tries
                // to load again.
                if (factory == null) {
                    return null;
                } else {


                    // Each backend receives the context and both clocks from config, plus its own
                    // name.
                    BackendCreationContext creationContext = new BackendCreationContext(config.context, config.wallClock, config.monotonicClock, name);


                    DeliveryBackend backend = factory.create(creationContext);
                    backends.put(name, backend);
                    return backend;
                }
            }
        }
    }

    public BackendRegistry(Context context, ContextBundle config) {



        this.backends = new HashMap();
        this.factories = new BackendFactoryLoader(context);
        this.config = config;
    }
}
