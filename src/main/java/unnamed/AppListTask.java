/*
 * Runs a numbered job off the UI thread and answers through a channel result on the UI thread.
 * Kind 22 gathers each installed app other than this one as a map of packageName and label; any
 * other kind throws.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.prireto.notvpn.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Background tasks of the activity; 22 answers the installed apps a user could exclude. */
public final class AppListTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChannelResult result;

    public AppListTask(int kind, MainActivity activity, ChannelResult result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 22 -> {
                final PackageManager packageManager = activity.getPackageManager();
                final List<Map<String, Object>> apps = new ArrayList<>();
                // Flags 0 asks for the applications with no extra data attached.
                for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
                    // This app itself is not offered.
                    if (!info.packageName.equals(activity.getPackageName())) {
                        final Map<String, Object> app = new HashMap<>();
                        app.put("packageName", info.packageName);
                        app.put("label", packageManager.getApplicationLabel(info).toString());
                        apps.add(app);
                    }
                }
                // The list, possibly empty, is answered on the UI thread, not on the thread
                // running this task.
                activity.runOnUiThread(() -> result.success(apps));
            }
            default -> throw new IllegalArgumentException("AppListTask " + kind);
        }
    }
}
