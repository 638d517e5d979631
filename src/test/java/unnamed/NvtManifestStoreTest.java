/*
 * Checks NvtManifestStore with the native runtime loaded and manifests built by ManifestFixtures,
 * with all times in seconds. Its files go into the nvt folder under the files directory, which
 * also holds the anti-rollback state and the active pointer named by the two constants. The tests
 * cover the status codes of activation, activation of a generation with a carrier bundle, refusal
 * of tampered files, and provisioning from the packaged bootstrap manifest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.prireto.notvpn.NativeNvtRuntime;
import com.prireto.notvpn.NvtManifestStore;
import com.prireto.notvpn.R;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NvtManifestStoreTest {
    private static final String STATE = "manifest-anti-rollback-v1.state";
    private static final String POINTER = "manifest-active-v1.state";

    private final long now = System.currentTimeMillis() / 1000;
    private Context context;
    private File directory;
    private NvtManifestStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        directory = new File(context.getFilesDir(), "nvt");
        store = new NvtManifestStore(context);
        // Every test needs the native runtime, so setUp fails here if it is not available.
        assertTrue(NativeNvtRuntime.INSTANCE.isAvailable());
    }

    private byte[] manifest(long sequence, long notAfter) {
        // Valid from a minute before now until notAfter, with the carrier authority built for the
        // same sequence.
        return ManifestFixtures.manifest(sequence, now - 60, notAfter, CarrierFixtures.authority(sequence));
    }

    private int activate(byte[] manifest) {
        return store.activate(manifest, ManifestFixtures.sign(manifest), now);
    }

    private Set<String> files() {
        return new TreeSet<>(Arrays.asList(directory.list()));
    }

    private byte[] active() {
        LoadResult loaded = store.loadActive(now);
        // loadActive gives status 1 here, with an active manifest in place.
        assertEquals(1, loaded.status);
        return loaded.active.manifest;
    }

    @Test
    public void activateAppliesSignatureWindowAndRollbackRules() {
        byte[] second = manifest(2, now + 3600);
        // In order, starting from sequence 2 valid for an hour: a 63-byte signature gives -1, the
        // first real activation 0, and activating it again 1. Then sequence 1 gives -5, an already
        // expired sequence 3 gives -3, and sequence 3 with one signature bit flipped gives -2.
        assertEquals(-1, store.activate(second, new byte[63], now));
        assertEquals(0, activate(second));
        assertEquals(1, activate(second));
        assertEquals(-5, activate(manifest(1, now + 3600)));
        assertEquals(-3, activate(manifest(3, now - 1)));
        byte[] third = manifest(3, now + 3600);
        byte[] forged = ManifestFixtures.sign(third);
        forged[0] ^= 1;
        assertEquals(-2, store.activate(third, forged, now));
        // Every rejection leaves the pointer on the accepted manifest.
        assertArrayEquals(second, active());
    }

    @Test
    public void activateGenerationStoresValidBundleOnly() throws Exception {
        assertEquals(0, activate(manifest(1, now + 3600)));
        Set<String> before = files();
        byte[] generation = manifest(2, now + 3600);
        byte[] signature = ManifestFixtures.sign(generation);
        // A bundle built for sequence 3 does not match a sequence 2 generation, so activation
        // gives -1 and the directory listing stays the same.
        assertEquals(-1, store.activateGeneration(generation, signature, CarrierFixtures.bundleV2(3), now));
        assertEquals(before, files());

        byte[] bundle = CarrierFixtures.bundleV2(2);
        assertEquals(0, store.activateGeneration(generation, signature, bundle, now));
        LoadResult loaded = store.loadActive(now);
        assertEquals(1, loaded.status);
        assertArrayEquals(generation, loaded.active.manifest);
        assertArrayEquals(bundle, loaded.active.carrierBundle);
        assertEquals(CarrierFixtures.authority(2),
                NativeNvtRuntime.INSTANCE.carrierAuthority(directory.getPath(), generation, signature, now));
        // Only the new generation's three files, the pointer and the anti-rollback state remain.
        Set<String> after = files();
        // Only the pointer and the state are shared with the earlier listing, so no other file
        // from sequence 1 survives.
        assertEquals(5, after.size());
        after.retainAll(before);
        assertEquals(Set.of(POINTER, STATE), after);
    }

    @Test
    public void loadActiveRefusesTamperedFiles() throws Exception {
        assertEquals(0, activate(manifest(1, now + 3600)));
        File state = new File(directory, STATE);
        byte[] committed = Files.readAllBytes(state.toPath());
        // A state file whose third line is not a digest makes loadActive give -6.
        Files.write(state.toPath(), "NVT-ANTI-ROLLBACK-v1\n1\nnot-a-digest\n".getBytes());
        assertEquals(-6, store.loadActive(now).status);

        // The committed state is put back so that the only change in the next case is the manifest
        // file.
        Files.write(state.toPath(), committed);
        File manifest = directory.listFiles((dir, name) -> name.endsWith(".cbor"))[0];
        assertTrue(manifest.delete());
        // The file keeps sequence 1 but now runs two hours instead of one, so its contents differ
        // from what was activated.
        Files.write(manifest.toPath(), manifest(1, now + 7200));
        LoadResult loaded = store.loadActive(now);
        assertEquals(-6, loaded.status);
        assertNull(loaded.active);
        // recoverActive gives the same -6 when the active manifest file has been altered.
        assertEquals(-6, store.recoverActive(now));
    }

    @Test
    public void reconcileBootstrapProvisionsPackagedManifest() throws Exception {
        // Provisioning gives 0 the first time and 1 once the bootstrap manifest is in place. It
        // gives -6 after the pointer file alone is deleted.
        assertEquals(0, store.reconcileBootstrap());
        try (InputStream packaged = context.getResources().openRawResource(R.raw.nvt_bootstrap_manifest)) {
            assertArrayEquals(packaged.readAllBytes(), active());
        }
        assertEquals(1, store.reconcileBootstrap());

        assertTrue(new File(directory, POINTER).delete());
        assertEquals(-6, store.reconcileBootstrap());
    }
}
