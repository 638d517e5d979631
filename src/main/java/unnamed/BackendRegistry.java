package unnamed;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final ContextBundle config;
    public final HashMap backends;
    public final BackendFactoryLoader factories;


    public final DeliveryBackend getBackend(String name) {
        synchronized (this) {
            if (this.backends.containsKey(name)) {
                return (DeliveryBackend) this.backends.get(name);
            } else {
                CctBackendFactory factory = this.factories.load(name);
                if (factory == null) {
                    return null;
                } else {


                    ContextBundle c = this.config;
                    BackendCreationContext wakeLock = new BackendCreationContext((Context) c.context, (TimeSource) c.firstClock, (TimeSource) c.secondClock, name);


                    DeliveryBackend backend = factory.create(wakeLock);
                    backends.put(name, backend);
                    return backend;
                }
            }
        }
    }

    public BackendRegistry(Context context, ContextBundle c) {

        final BackendFactoryLoader u = new BackendFactoryLoader(context);


        this.backends = new HashMap();
        this.factories = u;
        this.config = c;
    }
}
