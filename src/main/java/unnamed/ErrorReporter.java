package unnamed;

import android.util.Log;

/** Records that the service of a connect request could not start, so getStatus shows failed. */
public final class ErrorReporter {
    public static final ErrorReporter reporter = new ErrorReporter();

    public void report(String connectRequest) {
        Log.e("NvtVpnService", "VPN service for connect request " + connectRequest + " could not start");
        VpnStatusHolder.statusSource.update("failed", "startFailed");
    }
}
