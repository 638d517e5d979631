/*
 * Answers platform-channel method calls for the host activity. handlerIndex picks which group of
 * methods this instance serves: 0 VPN consent, 1 notification settings, 2 app listing, 3 update
 * verification and install, and any other value VPN connect, disconnect and status. Unknown method
 * names get notImplemented. Some calls reply immediately. Others hand the result to the host or to
 * a task on host.executor, which must reply later. The host's permissionResult and updateRunning
 * fields keep a second consent request or a second update download from starting while one is
 * pending.
 */
package unnamed;

import android.content.Intent;
import android.net.VpnService;

import com.prireto.notvpn.MainActivity;
import com.prireto.notvpn.NvtVpnService;

import java.util.List;

public final class VpnMethodCallHandler implements ChannelCallHandler {
    public final int handlerIndex;
    public final MainActivity host;

    public VpnMethodCallHandler(MainActivity host, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.host = host;
    }

    @Override
    public final void onMethodCall(ChannelMethodCall call, MethodResult result) {
        
        switch (handlerIndex) {
                case 0 -> {
        String method = call.method;
        Intent pendingIntent;
        
        switch (method) {
            // VpnService.prepare returns null once the user has already granted VPN consent.
            case "isGranted" -> ((ChannelResult) result).success(VpnService.prepare(host) == null);
            case "request" -> {
                // A non-null intent is the system consent screen that must be shown before the VPN
                // can start.
                if ((pendingIntent = VpnService.prepare(host)) == null) {
                    ((ChannelResult) result).success(true);
                } else if (host.permissionResult != null) {
                    ((ChannelResult) result).error("busy", "A VPN permission request is already open", null);
                } else {
                    // The stored result is answered later from the activity result. While it is
                    // set, further requests get busy.
                    host.permissionResult = (ChannelResult) result;
                    // The activity result carries this request code back.
                    host.startActivityForResult(pendingIntent, MainActivity.VPN_CONSENT_REQUEST);
                }
            }
            default -> ((ChannelResult) result).notImplemented();
        }} case 1 -> {
        switch (call.method) {
            case "openNotificationSettings" -> {
                // Opens the system notification settings page for this app's own package.
                final Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                host.startActivity(intent);
                ((ChannelResult) result).success(null);
            }
            default -> ((ChannelResult) result).notImplemented();
        }} case 2 -> {
         if (call.method.equals("list")) {
            
            // The app list is built on the host's executor, off the calling thread, and the task
            // replies through the result it receives.
            final var appListTask = new AppListTask(22, host, (ChannelResult) result);
            host.executor.execute(appListTask);
        } else {
            ((ChannelResult) result).notImplemented();
        }} case 3 -> {
         switch (call.method) {
            case "verify" -> {
                // Missing arguments yield null and are rejected below. A non-byte-array argument
                // fails the cast.
                final var payload = (byte[]) call.argument("payload");
                final var signature = (byte[]) call.argument("signature");
                if (payload == null || signature == null) {
                    ((ChannelResult) result).error("invalid", "Missing update signature input", null);
                } else {
                    final var accepted = UpdateSignatureVerifier.verifySignature(host, payload, signature);
                    ((ChannelResult) result).success(accepted);
                }
            }
            case "downloadAndInstall" -> {
                String url = (String) call.argument("url");
                String sha256 = (String) call.argument("sha256");
                Integer buildNumber = (Integer) call.argument("build");
                if (url != null && sha256 != null && buildNumber != null) {
                    // compareAndSet claims the update slot atomically, so when two calls race,
                    // only one starts a download.
                    if (!host.updateRunning.compareAndSet(false, true)) {
                        ((ChannelResult) result).error("busy", "An update download is already running", null);
                        // Returning here, and after starting the task, keeps the invalid error
                        // below from also being sent.
                        return;
                    }

                    final var updateDownloadTask = new UpdateDownloadTask(host, url, sha256, buildNumber, (ChannelResult) result);
                    host.executor.execute(updateDownloadTask);
                    return;
                }

                ((ChannelResult) result).error("invalid", "Missing verified update metadata", null);
            }
            default -> ((ChannelResult) result).notImplemented();
        }} default -> {
         switch (call.method) {
            case "connect" -> {
                final var accessKey = (String) call.argument("key");
                List excludedApps = (List) call.argument("excludedApps");
                // A missing exclusion list becomes an empty list, so building the service intent
                // always gets a list.
                if (excludedApps == null) {
                    excludedApps = EmptyListSingleton.INSTANCE;
                }
                // Consent is checked before the key, so a missing key still reports
                // permissionDenied when consent is absent.
                if (VpnService.prepare(host) != null) {
                     ((ChannelResult) result).error("permissionDenied", "VPN consent is required before connect", null);
                } else if (accessKey == null || accessKey.length() ==0) {
                    ((ChannelResult) result).error("unknown", "Access key is missing", null);
                } else {
                    // Declared outside the try so the catch can read the connectRequest extra. It
                    // stays null if building the intent threw.
                    Intent pendingIntent = null;
                    try {
                        pendingIntent  = VpnServiceIntents.create(host, accessKey, excludedApps);
                        host.startForegroundService(pendingIntent);
                        ((ChannelResult) result).success(null);
                    } catch (Exception e) {
                        if (pendingIntent != null) {
                            ErrorReporter.reporter.report(pendingIntent.getStringExtra("connectRequest"));
                        }

                        ((ChannelResult) result).error("unknown", "Unable to start VPN service", null);
                    }
                }
            }
            case "disconnect" -> {
                // Disconnect is sent as an action intent to the running service rather than by
                // stopping it.
                Intent intent = new Intent(host, NvtVpnService.class).setAction("com.prireto.notvpn.DISCONNECT");
                host.startService(intent);
                ((ChannelResult) result).success(null);
            }
            // Replies with the current snapshot from the shared status source.
            case "getStatus" -> ((ChannelResult) result).success(VpnStatusHolder.statusSource.snapshot());
            default -> ((ChannelResult) result).notImplemented();
        }
    }}}
}
