package com.prireto.notvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.CarrierFixtures;
import unnamed.ChannelCallHandler;
import unnamed.ChannelMethodCall;
import unnamed.ChannelResult;
import unnamed.ManifestFixtures;
import unnamed.ManifestUpdater;
import unnamed.MirrorServer;
import unnamed.VpnStatusHolder;

/**
 * The app's start (README): plays the Flutter engine and the system around MainActivity under
 * Robolectric. Reads the calls file named by -Dcalls (one call a line: channel, method, JSON
 * arguments; '#' starts a comment), delivers each call to the handler MainActivity registered,
 * prints each reply, grants the VPN consent dialog that request opens, and runs the service
 * intents that the activity started through NvtVpnService. The stand-ins are put in place
 * first: the HTTPS mirror (a signed generation that no access key may fetch: the subscription
 * check stays in force), the update host's APK and the engines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        List<String[]> calls = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "examples/calls.txt")))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) calls.add(line.trim().split("\\s+", 3));
        }
        try (MirrorServer mirror = mirror()) {
            CarrierFixtures.installEngines(RuntimeEnvironment.getApplication());
            installApp("com.example.browser", "Browser");
            Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup().get());
            serveUpdate(mirror, host.activity);
            host.grantConsent = true;
            for (String[] call : calls) {
                host.call(call[0], call[1], arguments(call));
            }
        }
    }

    /** An app on the device, as the user installed it. */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Map<String, Object> arguments(String[] call) throws Exception {
        return call.length < 3 ? Map.of() : (Map<String, Object>) plain(new JSONObject(call[2]));
    }

    /** JSON objects and arrays as the maps and lists that the Flutter codec hands over; "@path" as that file's bytes. */
    static Object plain(Object json) throws Exception {
        if (json instanceof String text && text.startsWith("@")) return Files.readAllBytes(Path.of(text.substring(1)));
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                map.put(name, plain(object.get(name)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** The mirrors: a signed generation (sequence 2, one edge) for the given access keys. */
    static MirrorServer mirror(String... keys) throws Exception {
        MirrorServer mirror = new MirrorServer(System.getProperty("nvt.mirror.address"),
                new File(System.getProperty("nvt.tls.keystore")), "changeit", 443, 24443);
        long now = System.currentTimeMillis() / 1000;
        byte[] manifest = ManifestFixtures.manifest(2, now - 3600, now + 31_536_000L, CarrierFixtures.authority(2));
        byte[] bundle = CarrierFixtures.bundleV2(2);
        ByteBuffer frame = ByteBuffer.allocate(ManifestUpdater.generationHeaderLength + manifest.length + 64 + bundle.length)
                .put(ManifestUpdater.generationMagic).putInt(manifest.length).putInt(64).putInt(bundle.length)
                .put(manifest).put(ManifestFixtures.sign(manifest)).put(bundle);
        mirror.put("/nvt/android/v2/generation", frame.array(), "application/vnd.nvt.android-generation-v1");
        for (String key : keys) {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            mirror.allowKey(HexFormat.of().formatHex(sha256.digest(key.getBytes(StandardCharsets.UTF_8))));
        }
        return mirror;
    }

    /**
     * The update host's APK at https://updates.example/notvpn-2.apk. As on a device, the installed
     * app is signed by the key that signs its updates.
     */
    public static byte[] serveUpdate(MirrorServer updates, Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(AppStart.class.getResourceAsStream("/keys/update-apk.p12"), "changeit".toCharArray());
        Signature signer = new Signature(keys.getCertificate("update").getEncoded());
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[]{signer});
        byte[] apk = AppStart.class.getResourceAsStream("/apk/notvpn-update.apk").readAllBytes();
        updates.put("/notvpn-2.apk", apk, "application/vnd.android.package-archive");
        return apk;
    }

    /** The Flutter engine's and the system's part around one activity. */
    static final class Host {
        final MainActivity activity;
        /** Whether the user grants the consent dialog; otherwise it stays open. */
        boolean grantConsent;
        ServiceController<NvtVpnService> service;
        int startId;

        Host(MainActivity activity) {
            this.activity = activity;
        }

        /** Sends one call, then plays the system until the work it started is done. */
        Reply call(String channel, String method, Map<String, Object> arguments) throws Exception {
            Reply reply = new Reply(channel + " " + method);
            ChannelCallHandler handler = activity.handlers.get(channel);
            if (handler == null) {
                reply.notImplemented(); // no handler on that channel, as Flutter answers it
            } else {
                handler.onMethodCall(new ChannelMethodCall(method, arguments), reply);
            }
            activity.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity system = shadowOf(activity);
            for (ShadowActivity.IntentForResult started; (started = system.getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode != MainActivity.VPN_CONSENT_REQUEST) {
                    System.out.println("  system: started activity " + started.intent + " " + started.intent.getExtras());
                } else if (grantConsent) {
                    System.out.println("  system: VPN consent granted");
                    ShadowVpnService.setPrepareResult(null);
                    system.receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
                service = service == null
                        ? Robolectric.buildService(NvtVpnService.class, intent).create()
                        : service.withIntent(intent);
                service.startCommand(0, ++startId);
                boolean disconnect = NvtVpnService.ACTION_DISCONNECT.equals(intent.getAction());
                System.out.println("  system: ran NvtVpnService " + (disconnect ? "disconnect" : "connect")
                        + ", status " + awaitStatus(disconnect));
            }
            return reply;
        }

        /** Waits for the service's worker: a connect settled, or disconnected. */
        static Map<String, Object> awaitStatus(boolean disconnect) throws InterruptedException {
            for (int i = 0; ; i++) {
                Map<String, Object> status = VpnStatusHolder.statusSource.snapshot();
                Object state = status.get("state");
                if (disconnect ? "disconnected".equals(state) : !"connecting".equals(state)) return status;
                if (i == 1200) throw new AssertionError("service still busy: " + status);
                Thread.sleep(100);
            }
        }
    }

    /** The engine's reply object: prints and keeps what the handler answered. */
    static final class Reply implements ChannelResult {
        final String call;
        boolean answered;
        Object value;
        String code;

        Reply(String call) {
            this.call = call;
        }

        private void answer(Object value, String code, String text) {
            answered = true;
            this.value = value;
            this.code = code;
            System.out.println(call + " -> " + text);
        }

        @Override
        public void success(Object value) {
            answer(value, null, String.valueOf(value));
        }

        @Override
        public void error(String code, String message, Object details) {
            answer(null, code, "error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            answer(null, "notImplemented", "not implemented");
        }
    }
}
