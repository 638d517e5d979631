package unnamed;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

/** Finds the factory of a backend by name; the app bundles one backend, "cct". */
public final class BackendFactoryLoader {
    public BackendFactoryLoader(Context context) {
    }

    public CctBackendFactory load(String name) {
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
