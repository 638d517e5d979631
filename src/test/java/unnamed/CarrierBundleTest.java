package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.CarrierFixtures.authority;
import static unnamed.CarrierFixtures.bundle;
import static unnamed.CarrierFixtures.bundleV2;
import static unnamed.CarrierFixtures.edge;
import static unnamed.CarrierFixtures.header;
import static unnamed.CarrierFixtures.rows;

import com.prireto.notvpn.NvtVpnService;
import com.prireto.notvpn.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierBundleTest {
    /**
     * Schema names written into a bundle's "schema" field; they select how CarrierBundle reads the
     * edges.
     */
    private static final String V2 = "nvt-android-carrier-bundle-v2";
    private static final String V1 = "nvt-android-carrier-bundle-v1";

    @Test
    public void parseManifestReadsRowsAndRejectsEachBrokenRule() {
        // authority(7) holds one row of each kind for edge1, so each kind maps to a list with one
        // entry.
        Manifest manifest = CarrierBundle.parseManifest(authority(7));
        assertEquals(7, manifest.sequence);
        assertEquals(Arrays.asList(CarrierKind.NAIVE2, CarrierKind.NAIVE3, CarrierKind.HYSTERIA2),
                new ArrayList<>(manifest.entries.keySet()));
        BundleEntry hysteria = manifest.entries.get(CarrierKind.HYSTERIA2).get(0);
        assertEquals("edge1 edge1-secret inner1.example 192.0.2.10",
                hysteria.id + " " + hysteria.secret + " " + hysteria.serverName + " " + hysteria.address);

        // Each variant below breaks one rule and must throw: a v1 authority header, sequence 0,
        // every row twice, no hysteria2 row, a naive2 row for a second id that has no other kinds,
        // and an address octet of 300.
        String rows = rows("edge1", "edge1-secret", "inner1.example", "192.0.2.10");
        for (String broken : new String[]{
                "NVT-CARRIER-AUTHORITY-v1 7\n" + rows,
                header(0) + rows,
                header(7) + rows + rows,
                header(7) + rows.replace("hysteria2 edge1 edge1-secret inner1.example 192.0.2.10\n", ""),
                header(7) + rows + "naive2 edge2 s inner1.example 192.0.2.11\n",
                header(7) + rows.replace("192.0.2.10\n", "192.0.2.300\n"),
        }) {
            // The broken text is passed as the assertion message, so a failure shows which variant
            // was accepted.
            assertThrows(broken, IllegalArgumentException.class, () -> CarrierBundle.parseManifest(broken));
        }
    }

    @Test
    public void parseBundleEdgesV2SortsBySlotAndChecksSequenceAndSecrets() throws Exception {
        // Two edges with different secrets and addresses, so each bundle edge has to be matched by
        // id.
        Manifest manifest = CarrierBundle.parseManifest(header(7)
                + rows("edge1", "secret1", "inner.example", "192.0.2.10")
                + rows("edge2", "secret2", "inner.example", "192.0.2.20"));
        // The bundle lists slot 2 first; the result comes back sorted by slot.
        List<HysteriaEndpoint> edges = CarrierBundle.parseBundleEdges(bundle(V2, 7,
                edge(2, "b.example", "inner.example", "edge1"),
                edge(1, "a.example", "inner.example", "edge2")), manifest);
        HysteriaEndpoint first = edges.get(0);
        HysteriaEndpoint second = edges.get(1);
        // Slot 1 names edge2 in its "" key and so takes edge2's address 192.0.2.20. The
        // first-listed edge (slot 2) is expected on ports 10851, 10951 and 11051, and the second
        // on 10852, 10952 and 11052.
        assertEquals("1 a.example 192.0.2.20 10852 10952 11052", first.slot + " " + first.outerHost + " "
                + first.address + " " + first.naive2Port + " " + first.naive3Port + " " + first.hysteriaPort);
        assertEquals("2 b.example 192.0.2.10 10851 10951 11051", second.slot + " " + second.outerHost + " "
                + second.address + " " + second.naive2Port + " " + second.naive3Port + " " + second.hysteriaPort);
        assertEquals("https://" + CarrierFixtures.USER_INFO + "@a.example:24443", first.naive2Proxy);

        // A bundle with sequence 8 against an authority with sequence 7 is refused.
        assertThrows(IllegalArgumentException.class,
                () -> CarrierBundle.parseBundleEdges(bundleV2(8), CarrierBundle.parseManifest(authority(7))));
        // Gives edge1's hysteria2 row a different secret from its naive rows, which must be
        // refused.
        Manifest mixedSecrets = CarrierBundle.parseManifest(header(7)
                + rows("edge1", "secret1", "inner1.example", "192.0.2.10").replace("hysteria2 edge1 secret1", "hysteria2 edge1 other"));
        assertThrows(IllegalArgumentException.class, () -> CarrierBundle.parseBundleEdges(bundleV2(7), mixedSecrets));
    }

    @Test
    public void v1BundlesFollowTheServerSlots() throws Exception {
        // Builds an authority with one row set per slot-table entry, which get(slot) reads for
        // slots 1 through size().
        StringBuilder authority = new StringBuilder(header(81));
        List<JSONObject> edges = new ArrayList<>();
        List<EdgeEndpoint> expected = new ArrayList<>();
        for (int slot = 1; slot <= CarrierEngines.serverSlots.size(); slot++) {
            ServerSlot server = CarrierEngines.serverSlots.get(slot);
            authority.append(rows("slot" + slot, "secret" + slot, server.serverName, server.address));
            // Inserting at index 0 makes the bundle list the slots in descending order. The "" id
            // is "unused" and matches no manifest row, yet the bundle is still accepted.
            edges.add(0, edge(slot, server.host, server.serverName, "unused").put("outerAddress", server.address));
            expected.add(new EdgeEndpoint(server.address, server.host, 24443));
        }
        Manifest manifest = CarrierBundle.parseManifest(authority.toString());
        List<HysteriaEndpoint> parsed = CarrierBundle.parseBundleEdges(
                bundle(V1, 81, edges.toArray(new JSONObject[0])), manifest);
        // Parsed edges come back in ascending slot order, with the slot table's addresses.
        for (int i = 0; i < parsed.size(); i++) {
            assertEquals(i + 1, parsed.get(i).slot);
            assertEquals(expected.get(i).address, parsed.get(i).address);
        }
        // Without a bundle, a v1 authority's mirrors are the slot table's
        assertEquals(expected, CarrierBundle.parseBundleEndpoints(authority.toString(), null));

        // A row whose address differs from the slot table's address for that slot is refused.
        ServerSlot slot1 = CarrierEngines.serverSlots.get(1);
        String wrongAddress = header(81) + rows("slot1", "secret1", slot1.serverName, "192.0.2.99");
        assertThrows(IllegalArgumentException.class, () -> CarrierBundle.parseBundleEndpoints(wrongAddress, null));
        // The slot-table edges, checked against authority(7) which lists only edge1, are refused.
        assertThrows(IllegalArgumentException.class, () -> CarrierBundle.parseBundleEdges(
                bundle(V1, 7, edges.toArray(new JSONObject[0])), CarrierBundle.parseManifest(authority(7))));
    }

    @Test
    public void parseBundleEndpointsUsesTheBundleWhenGiven() throws Exception {
        // With a v2 bundle, the single endpoint takes the bundle's outer host and port 24443 and
        // the manifest's address.
        assertEquals(List.of(new EdgeEndpoint("192.0.2.10", "edge1.example", 24443)),
                CarrierBundle.parseBundleEndpoints(authority(7), bundleV2(7)));
        // Unlike the slot-table authority above, authority(7) yields no endpoints without a bundle
        // and is refused.
        assertThrows(IllegalArgumentException.class, () -> CarrierBundle.parseBundleEndpoints(authority(7), null));
    }

    @Test
    public void startEnginesLaunchesBothEnginesAndStopEndsThem() throws Exception {
        NvtVpnService service = Robolectric.buildService(NvtVpnService.class).create().get();
        CarrierFixtures.installEngines(service);
        CarrierEngines engines = CarrierBundle.startEngines(service, bundleV2(7), authority(7));
        assertNotNull(engines);
        File directory = new File(service.getFilesDir(), "nvt/carrier-engines");
        // One edge gives 3 processes: one for each naive config and one hysteria2 process for the
        // edge.
        assertEquals(3, engines.processes.size());
        // The naive2 config listens on the edge's first local port and maps the outer host to the
        // manifest address.
        JSONObject naive2 = new JSONObject(read(new File(directory, "naive2.json")));
        assertEquals("socks://127.0.0.1:10851", naive2.getJSONArray("listen").getString(0));
        assertEquals("MAP edge1.example 192.0.2.10", naive2.getString("host-resolver-rules"));
        assertTrue(read(new File(directory, "naive3.json")).contains("127.0.0.1:10951"));
        File ca = new File(directory, "carrier-ca.pem");
        // The hysteria2 config carries the auth, the inner server name as SNI, and the absolute
        // path of the CA file, which must match the raw resource byte for byte.
        assertTrue(read(new File(directory, "edge-1-hysteria2.yaml")).contains("auth: "
                + CarrierFixtures.HYSTERIA_AUTH + "\ntls:\n  sni: inner1.example\n  ca: " + ca.getAbsolutePath() + "\n"));
        try (InputStream resource = service.getResources().openRawResource(R.raw.nvt_carrier_ca)) {
            assertArrayEquals(resource.readAllBytes(), Files.readAllBytes(ca.toPath()));
        }
        for (Process process : engines.processes) {
            assertTrue(process.isAlive());
        }

        // stop must end every process and delete the whole config directory.
        engines.stop();
        for (Process process : engines.processes) {
            assertFalse(process.isAlive());
        }
        assertFalse(directory.exists());
    }

    @Test
    public void startEnginesReturnsNullWithoutAnEngine() {
        NvtVpnService service = Robolectric.buildService(NvtVpnService.class).create().get();
        CarrierFixtures.installEngines(service);
        // With the hysteria engine removed, startEngines returns null instead of starting a
        // partial set.
        assertTrue(new File(service.getApplicationInfo().nativeLibraryDir, "libnvt_hysteria_engine.so").delete());
        assertNull(CarrierBundle.startEngines(service, bundleV2(7), authority(7)));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
