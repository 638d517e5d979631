package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The VPN state that getStatus reports: disconnected, connecting, connected or failed, with the
 * reason of a failure.
 */
public final class VpnStatusHolder {
    public static final VpnStatusHolder statusSource = new VpnStatusHolder();
    private String state = "disconnected";
    private String reason;

    public synchronized void update(String state, String reason) {
        this.state = state;
        this.reason = reason;
    }

    public synchronized Map<String, Object> snapshot() {
        final HashMap<String, Object> status = new HashMap<>();
        status.put("state", state);
        if (reason != null) {
            status.put("reason", reason);
        }
        return status;
    }
}
