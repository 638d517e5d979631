/*
 * Exercises ManifestUpdater against the same local TLS mirror as EdgeHttpClientTest. It checks
 * four things: generation parsing, activation into an NvtManifestStore, how far ahead the next
 * check is scheduled, and directory caching. The fixture manifest has sequence 5 and is signed
 * through ManifestFixtures; it travels with a version-2 bundle of the same sequence. Each updater
 * keeps its files in the nvt folder under the files directory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prireto.notvpn.NvtManifestStore;
import com.prireto.notvpn.NvtVpnService;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestUpdaterTest {
    private static final String GENERATION = "application/vnd.nvt.android-generation-v1";
    private final long now = System.currentTimeMillis();
    /**
     * The window is in seconds, from 60 before the start of the test to 86400 (one day) after.
     */
    private final byte[] manifest = ManifestFixtures.manifest(5, now / 1000 - 60, now / 1000 + 86400,
            CarrierFixtures.authority(5));
    private final byte[] signature = ManifestFixtures.sign(manifest);
    private final byte[] bundle = CarrierFixtures.bundleV2(5);
    private MirrorServer server;
    private NvtManifestStore store;

    @Before
    public void setUp() throws Exception {
        server = new MirrorServer(EdgeHttpClientTest.ADDRESS, EdgeHttpClientTest.KEYSTORE, "changeit", 443, 24443);
        store = new NvtManifestStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private ManifestUpdater updater(String key) {
        Context context = RuntimeEnvironment.getApplication();
        return new ManifestUpdater(Robolectric.buildService(NvtVpnService.class).get(), EdgeHttpClientTest.network(),
                new File(context.getFilesDir(), "nvt").getPath(), key, Collections.emptyList());
    }

    /**
     * The 38 header bytes hold the magic and three 4-byte lengths, big-endian as ByteBuffer writes
     * by default. The manifest, signature and bundle follow in that order.
     */
    private static byte[] frame(byte[] manifest, byte[] signature, byte[] bundle) {
        return ByteBuffer.allocate(38 + manifest.length + signature.length + bundle.length)
                .put(ManifestUpdater.generationMagic).putInt(manifest.length).putInt(signature.length)
                .putInt(bundle.length).put(manifest).put(signature).put(bundle).array();
    }

    private static void assertNextCheck(ManifestUpdater updater, long from, long minutes, long to) {
        // The stored time must be at least `minutes` after the call began and at most `minutes`
        // plus 15 after it ended. For example, minutes 60 allows 3600000 to 4500000 ms beyond the
        // bounds.
        long next = updater.prefs.getLong("next-check-millis", 0);
        assertTrue(next >= from + minutes * 60000 && next <= to + (minutes + 15) * 60000);
    }

    @Test
    public void parseGenerationChecksFraming() throws Exception {
        byte[] good = frame(manifest, signature, bundle);
        GenerationPayload payload = ManifestUpdater.parseGeneration(good);
        assertArrayEquals(manifest, payload.manifest);
        assertArrayEquals(signature, payload.signature);
        assertArrayEquals(bundle, payload.carrierBundle);
        byte[] badMagic = good.clone();
        // A wrong first magic byte alone must make parsing give null.
        badMagic[0] = 'X';
        assertNull(ManifestUpdater.parseGeneration(badMagic));
        // A 63-byte signature is refused even though the declared lengths match the data.
        assertNull(ManifestUpdater.parseGeneration(frame(manifest, new byte[63], bundle)));
        // One extra trailing byte also gives null, so the declared lengths must cover the whole
        // array.
        assertNull(ManifestUpdater.parseGeneration(Arrays.copyOf(good, good.length + 1)));
    }

    @Test
    public void freshInstallActivatesGenerationThenThrottles() throws Exception {
        server.put("/nvt/android/v2/generation", frame(manifest, signature, bundle), GENERATION);
        server.allowKey(EdgeHttpClientTest.KEY);
        ManifestUpdater updater = updater(EdgeHttpClientTest.KEY);
        long before = System.currentTimeMillis();
        // With the flag false, the first update fetches and activates the generation, then
        // schedules the next check about 60 minutes ahead.
        assertTrue(updater.update(store, false));
        assertNextCheck(updater, before, 60, System.currentTimeMillis());
        assertArrayEquals(manifest, store.loadActive(now / 1000).active.manifest);
        long next = updater.prefs.getLong("next-check-millis", 0);
        // A second call made at once returns false and leaves next-check-millis unchanged.
        assertFalse(updater.update(store, false));
        assertEquals(next, updater.prefs.getLong("next-check-millis", 0));
    }

    @Test
    public void refusedKeyIsCredentialUnavailable() throws Exception {
        server.put("/nvt/android/v2/generation", frame(manifest, signature, bundle), GENERATION);
        // The server was never told to allow this key, so the request is refused. The updater
        // records credentialUnavailable and schedules a retry about 5 minutes ahead instead of 60.
        ManifestUpdater updater = updater(EdgeHttpClientTest.KEY);
        long before = System.currentTimeMillis();
        assertFalse(updater.update(store, true));
        assertEquals("credentialUnavailable", updater.failureReason);
        assertNextCheck(updater, before, 5, System.currentTimeMillis());
    }

    @Test
    public void cacheDirectoryStoresOnlyMatchingDirectory() throws Exception {
        // Lowercase hex of the manifest's SHA-256, zero-padded to 64 characters, as the
        // directory's manifest_sha256 expects.
        String digest = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(manifest)));
        server.put("/nvt/authority/publishers.v1", ManifestFixtures.publicDirectory(new JSONObject()
                .put("sequence", 5).put("manifest_sha256", digest).put("public_mirrors", new org.json.JSONArray())
                .toString()), "application/octet-stream");
        ManifestUpdater updater = updater(EdgeHttpClientTest.KEY);
        EdgeEndpoint mirror = (EdgeEndpoint) ManifestUpdater.defaultMirrors.get(0);
        // Two mismatches come first: sequence 6 against the directory's 5, then the bundle's
        // bytes, whose digest differs from the manifest's. Neither may leave a cached directory
        // behind.
        updater.cacheDirectory(mirror, manifest, 6);
        updater.cacheDirectory(mirror, bundle, 5);
        assertNull(updater.readCachedDirectory());
        // Only a call that matches both the sequence and the manifest digest stores the directory.
        updater.cacheDirectory(mirror, manifest, 5);
        assertEquals(5, updater.readCachedDirectory().getLong("sequence"));
    }
}
