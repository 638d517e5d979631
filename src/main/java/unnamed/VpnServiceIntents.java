package unnamed;

import android.content.Context;
import android.content.Intent;

import com.prireto.notvpn.NvtVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Intents that start NvtVpnService. */
public final class VpnServiceIntents {
    private VpnServiceIntents() {
    }

    /** A connect: the access key, the package names to keep out of the tunnel, and a request id. */
    public static Intent create(Context context, String key, List excludedApps) {
        return new Intent(context, NvtVpnService.class)
                .putExtra("key", key)
                .putStringArrayListExtra("excludedApps", new ArrayList<String>(excludedApps))
                .putExtra("connectRequest", UUID.randomUUID().toString());
    }
}
