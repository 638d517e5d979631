/*
 * Downloads an update through ApkUpdater with two logging callbacks, one for progress and one for
 * completion, then passes the file to installApk. The outcome is answered on the UI thread:
 * success with null, or an updateFailed error carrying the exception's message. The activity's
 * updateRunning flag is cleared however the run ends.
 */
package unnamed;

import android.util.Log;

import com.prireto.notvpn.MainActivity;

import java.io.File;

/** Downloads and checks an update, hands it to the installer, and replies on the main thread. */
public final class UpdateDownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String sha256;
    public final int build;
    public final ChannelResult result;

    public UpdateDownloadTask(MainActivity activity, String url, String sha256, int build, ChannelResult result) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
        this.build = build;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            File apk = ApkUpdater.downloadUpdate(activity, url, sha256, build,
                    (received, total) -> Log.i("NvtUpdate", "downloaded " + received + " of " + total + " bytes"),
                    (received, total) -> Log.i("NvtUpdate", "download complete, " + received + " bytes"));
            ApkUpdater.installApk(activity, apk);
            activity.runOnUiThread(() -> result.success(null));
        } catch (Exception e) {
            // Download and install failures all map to this one code; the message may be null.
            activity.runOnUiThread(() -> result.error("updateFailed", e.getMessage(), null));
        } finally {
            activity.updateRunning.set(false);
        }
    }
}
