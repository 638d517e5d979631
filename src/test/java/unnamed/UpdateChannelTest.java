/*
 * Drives VpnMethodCallHandler on a fully set-up MainActivity through channel calls that verify
 * update signatures and download and install an APK. The MirrorServer serves the APK bytes
 * returned by AppStart.serveUpdate. Replies are collected in Reply. Each call waits on the
 * activity's executor and then idles the main looper before returning, so any work the handler
 * passed on has answered by then.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prireto.notvpn.AppStart;
import com.prireto.notvpn.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    /**
     * Keeps the last reply of any kind and counts replies, so a test can check that a call
     * answered exactly once.
     */
    static final class Reply implements ChannelResult {
        Object value;
        String code;
        String message;
        int replies;

        public void success(Object value) { this.value = value; replies++; }
        public void error(String code, String message, Object details) { this.code = code; this.message = message; replies++; }
        public void notImplemented() { code = "notImplemented"; replies++; }
    }

    private MainActivity activity;
    private VpnMethodCallHandler handler;
    private MirrorServer updates;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = new VpnMethodCallHandler(activity, 3);
        updates = new MirrorServer(System.getProperty("nvt.mirror.address"), new File(System.getProperty("nvt.tls.keystore")), "changeit", 443);
        apk = AppStart.serveUpdate(updates, activity);
    }

    @After
    public void tearDown() throws Exception {
        updates.close();
    }

    private Reply call(String method, Object... args) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating name and value, so call("x", "a", 1) puts a=1. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) arguments.put((String) args[i], args[i + 1]);
        Reply reply = new Reply();
        handler.onMethodCall(new ChannelMethodCall(method, arguments), reply);
        // Waits for an empty task on the executor and then idles the main looper, so replies sent
        // from either have arrived before the caller reads them.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Reply download(String url, String sha256, Integer build) throws Exception {
        return call("downloadAndInstall", "url", url, "sha256", sha256, "build", build);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void verifyChecksTheUpdateSignature() throws Exception {
        byte[] payload = "{\"build\":2}".getBytes();
        Signature signer = Signature.getInstance("Ed25519");
        // Signs with the update key from the test resources, so verify has a genuine signature to
        // accept.
        byte[] key = getClass().getResourceAsStream("/keys/update-ed25519.pk8").readAllBytes();
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signer.update(payload);
        byte[] signature = signer.sign();

        // verify answers true for the signed payload and false for a payload with another build
        // number. With no signature argument it answers the error code invalid.
        assertEquals(true, call("verify", "payload", payload, "signature", signature).value);
        assertEquals(false, call("verify", "payload", "{\"build\":3}".getBytes(), "signature", signature).value);
        assertEquals("invalid", call("verify", "payload", payload).code);
    }

    @Test
    public void downloadAndInstallHandsTheCheckedApkToTheInstaller() throws Exception {
        Reply reply = download("https://updates.example/notvpn-2.apk", sha256(apk), 2);

        // One reply and no error code; if an error does come, its message is the assertion text.
        assertEquals(1, reply.replies);
        assertNull(reply.message, reply.code);
        // The checked APK is written to updates/app-update.apk in the cache directory. The install
        // intent reaches it through the provider's content URI with the package-archive type.
        File file = new File(activity.getCacheDir(), "updates/app-update.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.prireto.notvpn.update-files/updates/app-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The running flag is cleared after a successful install.
        assertFalse(activity.updateRunning.get());
    }

    @Test
    public void downloadAndInstallRefusesBadUpdates() throws Exception {
        String digest = sha256(apk);
        // A digest of some other input fails the check and leaves the updates folder empty, so
        // nothing of the rejected download is kept.
        Reply wrongDigest = download("https://updates.example/notvpn-2.apk", sha256(new byte[1]), 2);
        assertEquals("Check failed.", wrongDigest.message);
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
        // The right digest with build 3 instead of 2 also fails the check, so the declared build
        // must agree as well.
        assertEquals("Check failed.", download("https://updates.example/notvpn-2.apk", digest, 3).message);
        // A plain http URL fails with a different message, and a missing build gives the invalid
        // code.
        assertEquals("Failed requirement.", download("http://updates.example/notvpn-2.apk", digest, 2).message);
        assertEquals("invalid", download("https://updates.example/notvpn-2.apk", digest, null).code);
        // None of these refusals starts an installer, and each leaves the running flag clear.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.updateRunning.get());
    }

    @Test
    public void secondDownloadWhileOneRunsIsBusy() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        // A task blocked on the latch occupies the executor, so the first download is still in
        // progress when the second is made.
        activity.executor.execute(() -> { try { running.await(); } catch (InterruptedException e) { } });
        Reply first = new Reply();
        Reply second = new Reply();
        Map<String, Object> arguments = Map.of("url", "https://updates.example/notvpn-2.apk", "sha256", sha256(apk), "build", 2);
        handler.onMethodCall(new ChannelMethodCall("downloadAndInstall", arguments), first);
        handler.onMethodCall(new ChannelMethodCall("downloadAndInstall", arguments), second);
        // The second call is refused with busy at once, while the first is still running.
        assertEquals("busy", second.code);
        running.countDown();
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once released, the first call answers exactly once and the running flag is cleared.
        assertEquals(1, first.replies);
        assertFalse(activity.updateRunning.get());
    }
}
