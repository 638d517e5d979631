/*
 * Parses a line-based carrier manifest and a JSON carrier bundle, cross-checks the two into
 * per-slot endpoints, and starts local engine processes from them. parseManifest turns the
 * manifest text into a sequence number and entries grouped by CarrierKind. parseBundleEdges then
 * matches each JSON edge against those entries (schema v2) or against the fixed
 * CarrierEngines.serverSlots table (schema v1), and builds each HysteriaEndpoint through
 * parseEdge, checkUri and portOffset. startEngines runs that chain, writes a CA file and config
 * files into a private directory through writeAtomically, starts two naive processes plus one
 * hysteria process per endpoint, and uses waitForPorts to decide success. parseBundleEndpoints
 * reuses the same parsing to produce EdgeEndpoint lists, either from a bundle or, when there is
 * none, from the manifest and the slot table.
 */
package unnamed;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import com.prireto.notvpn.NvtVpnService;
import com.prireto.notvpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CarrierBundle {
    /**
     * Accepts a hostname of 1 to 253 characters that is already lowercase, has no trailing dot and
     * comes back unchanged from IDN.toASCII with STD3 rules, and whose labels are each 1 to 63
     * characters. Uppercase or Unicode names are rejected rather than normalized. Each failed
     * check is reported through EdgeLog.fail, and the method returns nothing on success.
     */
    public static void checkHostname(String value) {
        if (value.length() < 1 || value.length() >= 254) {
            EdgeLog.fail("Failed requirement.");
            return;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        // Compares the input with its ROOT-locale lowercase form, so "Example.com" differs from
        // "example.com" and fails here.
        if (value.equals(lower)) {
            // IDN.toASCII hands back its input unchanged only for plain ASCII labels that are
            // valid under STD3 rules; a Unicode label would come back in ASCII-encoded form and
            // fail the equality, and input that toASCII rejects throws IllegalArgumentException
            // out of this method.
            if (!StringsKt.endsWith(value, '.') && KotlinIntrinsics.areEqual(IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES), value)) {
                List labels = StringsKt.split(value, new char[]{});
                if (!labels.isEmpty()) {
                    Iterator it = labels.iterator();
                    while (it.hasNext()) {
                        String label = (String) it.next();
                        // Each label must be 1 to 63 characters; the first label outside that
                        // range stops the check.
                        if (1 > label.length() || label.length() >= 64) {
                            EdgeLog.fail("Failed requirement.");
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            EdgeLog.fail("Failed requirement.");
            return;
        }
        EdgeLog.fail("Failed requirement.");
    }

    /**
     * Builds one HysteriaEndpoint for a slot after checking the edge's two proxy URIs against
     * outerHost and its hysteriaAuth against CarrierEngines.authPattern. Each local port is a base
     * (10851, 10951 or 11051) plus the entry's position within its kind, so the third sorted
     * NAIVE2 entry gets 10853. The address is taken from naive2; callers have already required all
     * three entries to share one address.
     */
    public static HysteriaEndpoint parseEdge(JSONObject edge, int slot, String outerHost, String serverName, BundleEntry naive2, BundleEntry naive3, BundleEntry hysteria2, Manifest manifest) throws JSONException, URISyntaxException {
        String naive2Proxy = edge.getString("naive2Proxy");
        String naive3Proxy = edge.getString("naive3Proxy");
        // naive2 must use an https URI and naive3 a quic URI, and both must name the same outer
        // host on port 24443.
        checkUri(naive2Proxy, "https", outerHost);
        checkUri(naive3Proxy, "quic", outerHost);
        String hysteriaAuth = edge.getString("hysteriaAuth");
        if (CarrierEngines.authPattern.matches(hysteriaAuth)) {
            return new HysteriaEndpoint(slot, outerHost, naive2.address, serverName, naive2Proxy, naive3Proxy, hysteriaAuth, portOffset(manifest, naive2, 10851), portOffset(manifest, naive3, 10951), portOffset(manifest, hysteria2, 11051));
        }
        EdgeLog.fail("Failed requirement.");
        return null;
    }

    public static String buildHysteriaConfig(HysteriaEndpoint endpoint, File cert) {
        String address = endpoint.address;
        return Indents.trimIndent("\n            server: " + (StringsKt.contains(address, ':') ? DataEncoderRegistry.concat3("[", address, "]") : address) + ":28443\n            auth: " + endpoint.auth + "\n            tls:\n              sni: " + endpoint.serverName + "\n              ca: " + cert.getAbsolutePath() + "\n            congestion:\n              type: bbr\n              bbrProfile: standard\n            fastOpen: false\n            # Bind the local forwarding socket before the outer network is\n            # reachable. Android can start the service while Wi-Fi/mobile\n            # routing is still changing; the first forwarded connection then\n            # triggers the authenticated Hysteria handshake.\n            lazy: true\n            tcpForwarding:\n              - listen: 127.0.0.1:" + endpoint.hysteriaPort + "\n                remote: 127.0.0.1:19646\n            ").concat("\n");
    }

    /**
     * Returns outer endpoints on port 24443. With bundle bytes, it runs the full parseBundleEdges
     * validation and keeps each edge's address and outer host. Without bytes, the manifest
     * sequence must be 81, and addresses come from the manifest alone, each paired with a host
     * from CarrierEngines.serverSlots.
     */
    public static List parseBundleEndpoints(String manifestText, byte[] bundleBytes) throws JSONException, URISyntaxException {
        Manifest manifest = parseManifest(manifestText);
        if (bundleBytes != null) {
            Iterable endpoints = parseBundleEdges(bundleBytes, manifest);
            ArrayList edgeEndpoints = new ArrayList(IterableUtils.sizeOf(endpoints));
            for (Object element : endpoints) {
                HysteriaEndpoint endpoint = (HysteriaEndpoint) element;
                edgeEndpoints.add(new EdgeEndpoint(endpoint.address, endpoint.outerHost, 24443));
            }
            // Passing the list through a set drops repeated EdgeEndpoint values before a list is
            // returned.
            return CollectionsKt.toList(CollectionsKt.toSet(edgeEndpoints));
        } else if (manifest.sequence != 81) {
            EdgeLog.fail("Failed requirement.");
            return null;
        } else {
            // Flattens the entries of every kind into one list, then groups them by secret in the
            // order each secret first appears.
            Iterable values = manifest.entries.values();
            ArrayList all = new ArrayList();
            for (Object element : values) {
                CollectionUtils.addAll((Iterable) element, all);
            }
            LinkedHashMap grouped = new LinkedHashMap();
            int size = all.size();
            for (int i = 0; i < size; i++) {
                Object element = all.get(i);
                String secret = ((BundleEntry) element).secret;
                Object existing = grouped.get(secret);
                if (existing == null) {
                    existing = new ArrayList();
                    grouped.put(secret, existing);
                }
                ((List) existing).add(element);
            }
            LinkedHashMap addressBySecret = new LinkedHashMap(MapsUtil.mapCapacity(grouped.size()));
            for (Object item : grouped.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                Object secret = entry.getKey();
                List carrierEntries = (List) entry.getValue();
                ArrayList addresses = new ArrayList(IterableUtils.sizeOf(carrierEntries));
                Iterator it = carrierEntries.iterator();
                while (it.hasNext()) {
                    addresses.add(((BundleEntry) it.next()).address);
                }
                if (CollectionsKt.toList(CollectionsKt.toSet(addresses)).size() == 1) {
                    addressBySecret.put(secret, ((BundleEntry) CollectionsKt.first(carrierEntries)).address);
                } else {
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
            }
            // Slots are visited in the order Comparators(5) gives, and the returned list keeps
            // that order.
            Iterable serverSlotEntries = CollectionsKt.sortedWith(CarrierEngines.serverSlots.entrySet(), new Comparators(5));
            ArrayList edgeEndpoints = new ArrayList(IterableUtils.sizeOf(serverSlotEntries));
            for (Object element : serverSlotEntries) {
                ServerSlot expected = (ServerSlot) ((Map.Entry) element).getValue();
                Iterator it = addressBySecret.values().iterator();
                Object match = null;
                boolean found = false;
                // Exactly one address must belong to this slot
                while (it.hasNext()) {
                    Object candidate = it.next();
                    if (!KotlinIntrinsics.areEqual(candidate, expected.address)) continue;
                    if (!found) {
                        found = true;
                        match = candidate;
                    } else {
                        // A second secret with the same address clears the match, so a duplicate
                        // address fails the same way a missing one does.
                        match = null;
                        break;
                    }
                }
                if (!found) {
                    match = null;
                }
                if (match != null) {
                    // The address comes from the manifest, while the host name comes from the slot
                    // table.
                    edgeEndpoints.add(new EdgeEndpoint((String) match, expected.host, 24443));
                } else {
                    EdgeLog.fail("Required value was null.");
                    return null;
                }
            }
            return edgeEndpoints;
        }
    }

    public static String buildNaiveConfig(ArrayList<ConfigEntry> entries) throws JSONException {
        if (!entries.isEmpty()) {
            JSONObject config = new JSONObject();
            ArrayList listen = new ArrayList(IterableUtils.sizeOf(entries));
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                listen.add("socks://127.0.0.1:" + ((Number) entries.get(i).port).intValue());
            }
            JSONObject withListen = config.put("listen", new JSONArray(listen));
            ArrayList proxies = new ArrayList(IterableUtils.sizeOf(entries));
            for (int i = 0; i < size; i++) {
                proxies.add(entries.get(i).proxy);
            }
            return withListen.put("proxy", new JSONArray(proxies)).put("host-resolver-rules", CollectionsKt.joinToString(entries, ",", null, null, new JoinTransform(5), 30)).put("tunnel-timeout", 600).put("idle-timeout", 300).toString();
        } else {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
    }

    /**
     * Parses text made of a header line "NVT-CARRIER-AUTHORITY-v2 <sequence>", then rows of five
     * space-separated fields (kind wire name, id, secret, server name, address), each ending in a
     * newline. The result groups entries by kind in first-seen order. Every kind must be present,
     * all groups must be the same size, no kind/id pair may repeat, and there may be at most 64
     * NAIVE2 entries. Text longer than 131072 characters fails before any splitting.
     */
    public static Manifest parseManifest(String manifest) {
        if (manifest.length() > 131072) {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
        List lines = StringsKt.split(manifest, new char[]{'\n'});
        // Splitting "H\nR\n" gives ["H", "R", ""]. A last piece that isn't empty means the text
        // didn't end with a newline, and fewer than three pieces means there is no row.
        if (lines.size() < 3 || ((CharSequence) CollectionsKt.last(lines)).length() != 0) {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
        List headerParts = StringsKt.split((CharSequence) CollectionsKt.first(lines), new char[]{' '});
        if (headerParts.size() != 2 || !KotlinIntrinsics.areEqual(headerParts.get(0), "NVT-CARRIER-AUTHORITY-v2")) {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric sequence instead of
        // reporting through EdgeLog.
        long sequence = Long.parseLong((String) headerParts.get(1));
        if (sequence <= 0) {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
        // Rows sit between the header line and the trailing empty line
        List body = CollectionsKt.dropFirst(lines);
        // Drops the header and the final empty piece; the count is clamped at zero before take.
        int rowCount = body.size() - 1;
        Iterable rows = CollectionsKt.take(rowCount < 0 ? 0 : rowCount, body);
        ArrayList parsed = new ArrayList(IterableUtils.sizeOf(rows));
        for (String row : (Iterable<String>) rows) {
            List columns = StringsKt.split(row, new char[]{' '});
            // A doubled or trailing space produces an extra or empty column, so such a row fails
            // here or at the length check below.
            if (columns.size() != 5) {
                EdgeLog.fail("Failed requirement.");
                return null;
            }
            String wireName = (String) columns.get(0);
            // Finds the CarrierKind whose wireName equals the first column. An unknown name throws
            // NoSuchElementException, and two kinds sharing a name fail.
            EntryList kinds = (EntryList) CarrierKind.entries();
            EntryListIterator kindIterator = new EntryListIterator(kinds);
            boolean found = false;
            Object match = null;
            while (kindIterator.hasNext()) {
                Object candidate = kindIterator.next();
                if (KotlinIntrinsics.areEqual(((CarrierKind) candidate).wireName(), wireName)) {
                    if (!found) {
                        found = true;
                        match = candidate;
                        continue;
                    }
                    EdgeLog.fail("Collection contains more than one matching element.");
                    return null;
                }
            }
            if (!found) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            CarrierKind kind = (CarrierKind) match;
            List tail = CollectionsKt.dropFirst(columns);
            if (!tail.isEmpty()) {
                Iterator it = tail.iterator();
                while (it.hasNext()) {
                    String value = (String) it.next();
                    // Each of the four fields after the kind must be 1 to 255 characters.
                    if (value.length() <= 0 || value.length() > 255) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                }
            }
            String id = (String) columns.get(1);
            String secret = (String) columns.get(2);
            String serverName = (String) columns.get(3);
            String address = (String) columns.get(4);
            // The address text must be 2 to 45 characters, and none of its characters may be one
            // that CharUtil.isForbidden flags.
            if (address.length() < 2 || address.length() >= 46) {
                EdgeLog.fail("Failed requirement.");
                return null;
            }
            boolean controlFound = false;
            int i = 0;
            while (true) {
                if (i >= address.length()) {
                    break;
                }
                if (CharUtil.isForbidden(address.charAt(i))) {
                    controlFound = true;
                    break;
                } else {
                    i++;
                }
            }
            if (controlFound) {
                EdgeLog.fail("Failed requirement.");
                return null;
            } else {
                // Any ':' selects IPv6 parsing, and anything else is parsed as IPv4; inet_pton
                // returns null for text it can't parse, which fails below.
                InetAddress inetAddress = Os.inet_pton(StringsKt.contains(address, ':') ? OsConstants.AF_INET6 : OsConstants.AF_INET, address);
                if (inetAddress != null) {
                    // The address is stored the way getHostAddress renders it, with any '%' scope
                    // suffix cut off, rather than as written, so the later equality checks between
                    // entries compare normalized text.
                    String hostAddress = inetAddress.getHostAddress();
                    if (hostAddress != null) {
                        int scopeIndex = StringsKt.indexOf(hostAddress, '%', 0);
                        if (scopeIndex != -1) {
                            hostAddress = hostAddress.substring(0, scopeIndex);
                        }
                        parsed.add(new BundleEntry(kind, id, secret, serverName, hostAddress));
                    } else {
                        EdgeLog.error("invalid network address");
                        return null;
                    }
                } else {
                    EdgeLog.fail("Required value was null.");
                    return null;
                }
            }
        }
        if (!parsed.isEmpty()) {
            HashSet seenKeys = new HashSet();
            ArrayList unique = new ArrayList();
            int size = parsed.size();
            for (int i = 0; i < size; i++) {
                Object element = parsed.get(i);
                BundleEntry entry = (BundleEntry) element;
                // A repeated kind/id pair is left out of unique, which makes unique shorter than
                // parsed and fails the whole manifest.
                if (seenKeys.add(new EntryKey(entry.kind, entry.id))) {
                    unique.add(element);
                }
            }
            if (unique.size() == parsed.size()) {
                LinkedHashMap byKind = new LinkedHashMap();
                for (int i = 0; i < size; i++) {
                    Object element = parsed.get(i);
                    CarrierKind kind = ((BundleEntry) element).kind;
                    Object existing = byKind.get(kind);
                    if (existing == null) {
                        existing = new ArrayList();
                        byKind.put(kind, existing);
                    }
                    ((List) existing).add(element);
                }
                // Every carrier kind needs at least one entry
                OrderedEntries allKinds = CarrierKind.entries();
                // Each kind that CarrierKind.entries() lists must have a non-empty group.
                if (allKinds == null || !((EntryList) allKinds).isEmpty()) {
                    EntryList kindList = (EntryList) allKinds;
                    EntryListIterator kindIterator = new EntryListIterator(kindList);
                    while (kindIterator.hasNext()) {
                        Collection group = (List) byKind.get(kindIterator.next());
                        if (group == null || group.isEmpty()) {
                            EdgeLog.fail("Failed requirement.");
                            return null;
                        }
                    }
                }
                Iterable groups = byKind.values();
                ArrayList groupSizes = new ArrayList(IterableUtils.sizeOf(groups));
                for (Object group : groups) {
                    groupSizes.add(Integer.valueOf(((List) group).size()));
                }
                // All groups must be the same size: 3 NAIVE2, 3 NAIVE3 and 3 HYSTERIA2 rows pass,
                // while 3/3/2 fails. This makes the NAIVE2 count the per-kind count that
                // parseBundleEdges uses as the edge count.
                if (CollectionsKt.toList(CollectionsKt.toSet(groupSizes)).size() == 1) {
                    // Allows at most 64 NAIVE2 entries, which matches the slot range 1 to 64 that
                    // parseBundleEdges accepts for v2 bundles.
                    if (((List) MapsUtil.getValue(byKind, CarrierKind.NAIVE2)).size() <= 64) {
                        return new Manifest(sequence, byKind);
                    }
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
                EdgeLog.fail("Failed requirement.");
                return null;
            }
        }
        EdgeLog.fail("Failed requirement.");
        return null;
    }

    /**
     * Decodes the bundle as UTF-8 JSON, requires its sequence to equal the manifest's, and then
     * dispatches on schema. In v2, each edge names its own slot and claims one manifest entry of
     * each kind through findEntry. In v1, the manifest sequence must be 81, and edges must match
     * CarrierEngines.serverSlots, with entries taken by slot position. Both paths require an
     * edge's three entries to share one secret, one server name equal to innerServerName and one
     * address, and both return the endpoints sorted by a comparator.
     */
    public static List parseBundleEdges(byte[] bundleBytes, Manifest manifest) throws URISyntaxException, JSONException {
        // getClass() serves as a null check: a null array throws NullPointerException here.
        bundleBytes.getClass();
        LinkedHashMap map = manifest.entries;
        JSONObject bundle = new JSONObject(new String(bundleBytes, Charsets.UTF8));
        // The sequence is read with getInt and widened to long before it is compared with the
        // manifest sequence.
        long bundleSequence = bundle.getInt("sequence");
        long manifestSequence = manifest.sequence;
        if (bundleSequence != manifestSequence) {
            EdgeLog.fail("Failed requirement.");
            return null;
        }
        String schema = bundle.getString("schema");
        if (KotlinIntrinsics.areEqual(schema, "nvt-android-carrier-bundle-v2")) {
            int edgeCount = ((List) MapsUtil.getValue(map, CarrierKind.NAIVE2)).size();
            JSONArray edges = bundle.getJSONArray("edges");
            // There must be exactly one edge for each NAIVE2 manifest entry.
            if (edges.length() != edgeCount) {
                EdgeLog.fail("Failed requirement.");
                return null;
            }
            // seen collects every kind/id pair that findEntry claims across all edges, so one
            // manifest entry can't back two edges.
            LinkedHashSet seen = new LinkedHashSet();
            Set slots = new LinkedHashSet();
            Iterable range = Ranges.rangeOf(0, edges.length());
            ArrayList endpoints = new ArrayList(IterableUtils.sizeOf(range));
            Iterator it = range.iterator();
            while (true) {
                RangeIterator rangeIterator = (RangeIterator) it;
                if (!rangeIterator.hasNext) {
                    break;
                }
                JSONObject edge = edges.getJSONObject(rangeIterator.nextInt());
                int slot = edge.getInt("slot");
                // Slots must be in the range 1 to 64 and unique within the bundle.
                if (1 > slot || slot >= 65 || !slots.add(Integer.valueOf(slot))) {
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
                String outerHost = edge.getString("outerHost");
                checkHostname(outerHost);
                String innerServerName = edge.getString("innerServerName");
                checkHostname(innerServerName);
                // Resolves this edge's entry for each kind and marks it as used; a reused or
                // unknown id fails inside findEntry.
                BundleEntry naive2 = findEntry(edge, "", CarrierKind.NAIVE2, manifest, seen);
                BundleEntry naive3 = findEntry(edge, "", CarrierKind.NAIVE3, manifest, seen);
                BundleEntry hysteria2 = findEntry(edge, "", CarrierKind.HYSTERIA2, manifest, seen);
                if (SetsKt.setOf(new String[]{naive2.secret, naive3.secret, hysteria2.secret}).size() != 1) {
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
                // Comparing with a one-element set catches two cases at once: server names that
                // differ from each other, and a shared name that differs from innerServerName.
                if (!SetsKt.setOf(new String[]{naive2.serverName, naive3.serverName, hysteria2.serverName}).equals(SingleSets.of(innerServerName))) {
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
                if (SetsKt.setOf(new String[]{naive2.address, naive3.address, hysteria2.address}).size() != 1) {
                    EdgeLog.fail("Failed requirement.");
                    return null;
                }
                endpoints.add(parseEdge(edge, slot, outerHost, innerServerName, naive2, naive3, hysteria2, manifest));
            }
            // Every manifest entry must be claimed. Each edge adds three pairs, so with three
            // kinds and 4 edges seen must hold 12.
            if (seen.size() != ((EntryList) CarrierKind.entries()).getSize() * edgeCount) {
                EdgeLog.fail("Failed requirement.");
                return null;
            } else {
                return CollectionsKt.sortedWith(endpoints, new Comparators(6));
            }
        } else if (!KotlinIntrinsics.areEqual(schema, "nvt-android-carrier-bundle-v1")) {
            EdgeLog.error("unsupported carrier bundle");
            return null;
        } else {
            // v1 bundles get their expected hosts and addresses from CarrierEngines.serverSlots,
            // and they are accepted only when the manifest sequence is 81.
            if (manifestSequence != 81) {
                EdgeLog.fail("Failed requirement.");
                return null;
            }
            JSONArray edges = bundle.getJSONArray("edges");
            // The edge count must equal the number of slots in the table.
            if (edges.length() != CarrierEngines.serverSlots.size()) {
                EdgeLog.fail("Failed requirement.");
                return null;
            }
            Iterable range = Ranges.rangeOf(0, edges.length());
            ArrayList endpoints = new ArrayList(IterableUtils.sizeOf(range));
            Iterator it = range.iterator();
            while (true) {
                RangeIterator rangeIterator = (RangeIterator) it;
                if (!rangeIterator.hasNext) {
                    break;
                }
                JSONObject edgeJson = edges.getJSONObject(rangeIterator.nextInt());
                int slot = edgeJson.getInt("slot");
                // A slot that isn't in the table fails.
                Object slotValue = CarrierEngines.serverSlots.get(slot);
                if (slotValue != null) {
                    ServerSlot expected = (ServerSlot) slotValue;
                    String outerHost = expected.host;
                    String innerServerName = expected.serverName;
                    String outerAddress = expected.address;
                    if (!KotlinIntrinsics.areEqual(edgeJson.getString("outerHost"), outerHost)) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    if (!KotlinIntrinsics.areEqual(edgeJson.getString("outerAddress"), outerAddress)) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    if (!KotlinIntrinsics.areEqual(edgeJson.getString("innerServerName"), innerServerName)) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    // Slot n uses entry n-1 of each kind in manifest order; a slot beyond a kind's
                    // list throws IndexOutOfBoundsException.
                    BundleEntry naive2 = (BundleEntry) ((List) MapsUtil.getValue(map, CarrierKind.NAIVE2)).get(slot - 1);
                    BundleEntry naive3 = (BundleEntry) ((List) MapsUtil.getValue(map, CarrierKind.NAIVE3)).get(slot - 1);
                    BundleEntry hysteria2 = (BundleEntry) ((List) MapsUtil.getValue(map, CarrierKind.HYSTERIA2)).get(slot - 1);
                    if (SetsKt.setOf(new String[]{naive2.secret, naive3.secret, hysteria2.secret}).size() != 1) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    if (!SetsKt.setOf(new String[]{naive2.serverName, naive3.serverName, hysteria2.serverName}).equals(SingleSets.of(innerServerName))) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    // Unlike v2, the shared address must also equal the outerAddress from the
                    // table.
                    if (!SetsKt.setOf(new String[]{naive2.address, naive3.address, hysteria2.address}).equals(SingleSets.of(outerAddress))) {
                        EdgeLog.fail("Failed requirement.");
                        return null;
                    }
                    endpoints.add(parseEdge(edgeJson, slot, outerHost, innerServerName, naive2, naive3, hysteria2, manifest));
                } else {
                    EdgeLog.fail("Required value was null.");
                    return null;
                }
            }
            ArrayList slotNumbers = new ArrayList(IterableUtils.sizeOf(endpoints));
            int size = endpoints.size();
            for (int i = 0; i < size; i++) {
                slotNumbers.add(Integer.valueOf(((HysteriaEndpoint) endpoints.get(i)).slot));
            }
            // The edge slots must equal the table's keys exactly; because the edge count already
            // matches, this also rules out a slot that is listed twice.
            if (!CollectionsKt.toHashSet(slotNumbers).equals(CarrierEngines.serverSlots.keySet())) {
                EdgeLog.fail("Failed requirement.");
                return null;
            } else {
                return CollectionsKt.sortedWith(endpoints, new Comparators(7));
            }
        }
    }

    /**
     * Reads an id from the edge, adds the kind/id pair to seen, and returns the one manifest entry
     * of that kind with that id. If the pair is already in seen, an earlier edge used this entry
     * and the call fails; finding no match or more than one match also fails.
     */
    public static BundleEntry findEntry(JSONObject edge, String key, CarrierKind kind, Manifest manifest, LinkedHashSet<EntryKey> seen) throws JSONException {
        String id = edge.getString(key);
        if (seen.add(new EntryKey(kind, id))) {
            Iterable manifestEntries = (Iterable) MapsUtil.getValue(manifest.entries, kind);
            Object match = null;
            boolean found = false;
            Iterator it = manifestEntries.iterator();
            while (it.hasNext()) {
                Object candidate = it.next();
                if (!KotlinIntrinsics.areEqual(((BundleEntry) candidate).id, id)) continue;
                if (!found) {
                    found = true;
                    match = candidate;
                } else {
                    match = null;
                    break;
                }
            }
            if (!found) {
                match = null;
            }
            BundleEntry entry = (BundleEntry) match;
            if (entry != null) {
                return entry;
            }
            EdgeLog.fail("Required value was null.");
            return null;
        }
        EdgeLog.fail("Failed requirement.");
        return null;
    }

    /**
     * Returns base plus the entry's position among its kind's entries after sorting with
     * Comparators(8), located by the first matching id. For example, base 10951 and position 2
     * give 10953. parseManifest rejects duplicate kind/id pairs, so distinct entries of one kind
     * get distinct ports. An id that isn't found fails and returns 0.
     */
    public static int portOffset(Manifest manifest, BundleEntry entry, int base) {
        Iterable entries = CollectionsKt.sortedWith((Iterable) MapsUtil.getValue(manifest.entries, entry.kind), new Comparators(8));
        int index = 0;
        Iterator iterator = entries.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            } else if (KotlinIntrinsics.areEqual(((BundleEntry) iterator.next()).id, entry.id)) {
                break;
            } else {
                index++;
            }
        }
        if (index >= 0) {
            return base + index;
        }
        EdgeLog.fail("Failed requirement.");
        return 0;
    }

    /**
     * Runs the whole start sequence and returns null at the first failure, calling engines.stop()
     * once the engine object exists. Throwables from parseManifest and parseBundleEdges are caught
     * through the Result wrapper and turned into a null return. The directory is cleared and
     * recreated, the CA and configs are written, and the processes are started. Success requires
     * waitForPorts to see the first endpoint's three ports accept connections.
     */
    public static CarrierEngines startEngines(NvtVpnService service, byte[] bundleBytes, String manifestText) {
        Object parsedManifest;
        try {
            parsedManifest = Result.constructor_impl(parseManifest(manifestText));
        } catch (Throwable th) {
            parsedManifest = DataEncoderRegistry.createFailure(th);
        }
        // A failed Result becomes null, so a JSON, URI, number or index error during parsing
        // becomes a null return instead of propagating.
        Manifest manifest = (Manifest) (Result.isFailure_impl(parsedManifest) ? null : parsedManifest);
        if (manifest == null) {
            return null;
        }
        Object parsedEdges;
        try {
            parsedEdges = Result.constructor_impl(parseBundleEdges(bundleBytes, manifest));
        } catch (Throwable th) {
            parsedEdges = DataEncoderRegistry.createFailure(th);
        }
        List endpoints = (List) (Result.isFailure_impl(parsedEdges) ? null : parsedEdges);
        if (endpoints == null) {
            return null;
        }
        File filesDir = service.getFilesDir();
        filesDir.getClass();
        File directory = FileUtils.child(filesDir, "nvt/carrier-engines");
        try {
            // A failure while clearing old contents is swallowed; the directory check below
            // decides whether to continue.
            Result.constructor_impl(FileUtils.clearDirectory(directory));
        } catch (Throwable th) {
            Result.constructor_impl(new Result.Failure(th));
        }
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            return null;
        }
        // Owner-only access to the engine directory
        directory.setReadable(false, false);
        directory.setWritable(false, false);
        directory.setExecutable(false, false);
        directory.setReadable(true, true);
        directory.setWritable(true, true);
        directory.setExecutable(true, true);
        ArrayList processes = new ArrayList();
        // engines holds the same list that the started processes are added to below.
        CarrierEngines engines = new CarrierEngines(directory, processes);
        File cert;
        InputStream input;
        try {
            cert = FileUtils.child(directory, "carrier-ca.pem");
            input = service.getResources().openRawResource(R.raw.nvt_carrier_ca);
        } catch (Exception e) {
            engines.stop();
            return null;
        }
        try {
            try {
                input.getClass();
                // The CA from the raw resource is copied into the engine directory, so the
                // hysteria configs can point to it by absolute path.
                writeAtomically(cert, Streams.readBytes(input));
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // On an error, the stream is closed with that error attached and the error is
                    // rethrown to the outer catch, which stops the engines and returns null.
                    CloseablesKt.closeFinally(input, th);
                }
            }
            input.close();
            File libraryDir = new File(service.getApplicationInfo().nativeLibraryDir);
            File naiveEngine = FileUtils.child(libraryDir, "libnvt_naive_engine.so");
            File hysteriaEngine = FileUtils.child(libraryDir, "libnvt_hysteria_engine.so");
            // If either engine binary in nativeLibraryDir is not executable, no process is
            // started.
            if (naiveEngine.canExecute() && hysteriaEngine.canExecute()) {
                ArrayList naive2Entries = new ArrayList(IterableUtils.sizeOf(endpoints));
                Iterator it = endpoints.iterator();
                while (it.hasNext()) {
                    HysteriaEndpoint endpoint = (HysteriaEndpoint) it.next();
                    // The list follows the sorted endpoint order, which fixes each endpoint's
                    // position in the listen and proxy arrays.
                    naive2Entries.add(new ConfigEntry(Integer.valueOf(endpoint.naive2Port), endpoint.naive2Proxy, endpoint));
                }
                String naive2Config = buildNaiveConfig(naive2Entries);
                ArrayList naive3Entries = new ArrayList(IterableUtils.sizeOf(endpoints));
                Iterator it2 = endpoints.iterator();
                while (it2.hasNext()) {
                    HysteriaEndpoint endpoint = (HysteriaEndpoint) it2.next();
                    naive3Entries.add(new ConfigEntry(Integer.valueOf(endpoint.naive3Port), endpoint.naive3Proxy, endpoint));
                }
                String naive3Config = buildNaiveConfig(naive3Entries);
                File naive2File = FileUtils.child(directory, "naive2.json");
                File naive3File = FileUtils.child(directory, "naive3.json");
                Charset charset = Charsets.UTF8;
                writeAtomically(naive2File, naive2Config.getBytes(charset));
                writeAtomically(naive3File, naive3Config.getBytes(charset));
                // Both naive processes run the same binary and differ only in their config path;
                // every process uses the engine directory as its working directory.
                processes.add(startProcess(directory, naiveEngine, naive2File.getAbsolutePath()));
                processes.add(startProcess(directory, naiveEngine, naive3File.getAbsolutePath()));
                Iterator it3 = endpoints.iterator();
                while (it3.hasNext()) {
                    HysteriaEndpoint endpoint = (HysteriaEndpoint) it3.next();
                    String hysteriaConfig = buildHysteriaConfig(endpoint, cert);
                    // The file name includes the slot, which parseBundleEdges keeps unique, so
                    // endpoints don't overwrite each other's configs.
                    File hysteriaFile = FileUtils.child(directory, "edge-" + endpoint.slot + "-hysteria2.yaml");
                    writeAtomically(hysteriaFile, hysteriaConfig.getBytes(Charsets.UTF8));
                    processes.add(startProcess(directory, hysteriaEngine, "client", "--config", hysteriaFile.getAbsolutePath(), "--disable-update-check"));
                }
                HysteriaEndpoint first = (HysteriaEndpoint) CollectionsKt.first(endpoints);
                // Only the first endpoint's three local ports are probed before the engines are
                // returned.
                if (!waitForPorts(processes, ListBuilders.asList(new Integer[]{first.naive2Port, first.naive3Port, first.hysteriaPort}))) {
                    engines.stop();
                    return null;
                }
                return engines;
            }
            engines.stop();
            return null;
        } catch (Exception e) {
            engines.stop();
            return null;
        }
    }

    /**
     * Starts the engine binary with args, using directory as its working directory. stderr is
     * merged into stdout and both go to /dev/null, so engine output is discarded; the caller keeps
     * the returned Process to check liveness.
     */
    public static Process startProcess(File directory, File engine, String... args) throws IOException {
        Collection command = ListBuilders.argsOf(engine.getAbsolutePath());
        ArrayList arguments = new ArrayList(command.size() + args.length);
        arguments.addAll(command);
        arguments.addAll(Arrays.asList(args));
        return new ProcessBuilder(arguments).directory(directory).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
    }

    public static void checkUri(String value, String scheme, String host) throws URISyntaxException {
        URI uri = new URI(value);
        if (!KotlinIntrinsics.areEqual(uri.getScheme(), scheme) || !KotlinIntrinsics.areEqual(uri.getHost(), host) || uri.getPort() != 24443) {
            EdgeLog.fail("Failed requirement.");
            return;
        }
        if (uri.getRawPath() != null && uri.getRawPath().length() != 0 && !KotlinIntrinsics.areEqual(uri.getRawPath(), "/")) {
            EdgeLog.fail("Failed requirement.");
            return;
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            EdgeLog.fail("Failed requirement.");
            return;
        }
        String rawUserInfo = uri.getRawUserInfo();
        if (rawUserInfo != null) {
            if (CarrierEngines.userInfoPattern.matches(rawUserInfo)) {
                return;
            }
            EdgeLog.fail("Failed requirement.");
        } else {
            EdgeLog.fail("Required value was null.");
        }
    }

    // Fails as soon as an engine exits; succeeds once every port accepts a connection
    public static boolean waitForPorts(ArrayList<Process> processes, List ports) {
        // The wait is limited to 12 seconds of elapsedRealtime, which keeps counting through deep
        // sleep.
        long deadline = SystemClock.elapsedRealtime() + 12000;
        poll:
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!processes.isEmpty()) {
                int size = processes.size();
                for (int i = 0; i < size; i++) {
                    // Any process that has exited ends the wait at once with false.
                    if (!processes.get(i).isAlive()) {
                        return false;
                    }
                }
            }
            // An empty port list succeeds right after the liveness check.
            if (ports.isEmpty()) {
                return true;
            }
            Iterator it = ports.iterator();
            while (it.hasNext()) {
                int port = ((Number) it.next()).intValue();
                Object connected;
                try {
                    Socket socket = new Socket();
                    try {
                        // Each probe allows 150 ms for the connection; a refused or timed-out
                        // connect counts as not ready.
                        socket.connect(new InetSocketAddress("", port), 150);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseablesKt.closeFinally(socket, th);
                        }
                    }
                    socket.close();
                    connected = Result.constructor_impl(Boolean.TRUE);
                } catch (Throwable th) {
                    connected = DataEncoderRegistry.createFailure(th);
                }
                if (Result.isFailure_impl(connected)) {
                    connected = Boolean.FALSE;
                }
                // At the first port that doesn't accept, the loop sleeps 100 ms and restarts the
                // pass from the liveness check, so every port has to accept within one pass.
                if (!((Boolean) connected).booleanValue()) {
                    SystemClock.sleep(100);
                    continue poll;
                }
            }
            return true;
        }
        return false;
    }

    // Writes to a temporary sibling file, restricts it to the owner, then renames it over the target
    public static void writeAtomically(File file, byte[] bytes) throws IOException {
        // The temporary file sits next to the target, so renameTo moves it within one directory.
        String tmpName = file.getName() + ".tmp";
        File tmpFile = new File(tmpName);
        String path = file.getPath();
        // The parent directory is rebuilt from the path text: the root prefix is kept, and the
        // remaining segments except the last are joined with the separator. With a root of "/",
        // "/data/x/naive2.json" gives parent "data/x" and a temporary file at
        // "/data/x/naive2.json.tmp".
        int rootLength = PathUtils.rootLength(path);
        String root = path.substring(0, rootLength);
        String rest = path.substring(rootLength);
        List segments;
        if (rest.length() == 0) {
            segments = EmptyItems.INSTANCE;
        } else {
            Iterable parts = StringsKt.split(rest, new char[]{File.separatorChar});
            ArrayList files = new ArrayList(IterableUtils.sizeOf(parts));
            for (String part : (Iterable<String>) parts) {
                files.add(new File(part));
            }
            segments = files;
        }
        File rootFile = new File(root);
        File parent;
        if (segments.size() == 0) {
            // A path with nothing after its root uses ".." as its parent.
            parent = new File("..");
        } else {
            int last = segments.size() - 1;
            if (last < 0 || last > segments.size()) {
                IndexChecks.outOfBounds();
                return;
            }
            List head = segments.subList(0, last);
            String separator = File.separator;
            parent = new File(CollectionsKt.joinToString(head, separator, null, null, null, 62));
        }
        File tmpTarget = FileUtils.resolve(FileUtils.resolve(rootFile, parent), tmpFile);
        FileOutputStream fileOutputStream = new FileOutputStream(tmpTarget);
        try {
            fileOutputStream.write(bytes);
            // sync() forces the bytes to storage before the rename, so the file that takes the
            // target name already holds its full contents.
            fileOutputStream.getFD().sync();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseablesKt.closeFinally(fileOutputStream, th);
            }
        }
        fileOutputStream.close();
        // Access is narrowed to owner read and write before the rename, so the file has its
        // owner-only mode before it appears under the target name.
        tmpTarget.setReadable(false, false);
        tmpTarget.setWritable(false, false);
        tmpTarget.setExecutable(false, false);
        if (tmpTarget.setReadable(true, true)) {
            if (tmpTarget.setWritable(true, true)) {
                if (tmpTarget.renameTo(file)) {
                    return;
                }
                // A failed permission change or rename is reported through EdgeLog.error, and the
                // method returns without throwing.
                EdgeLog.error("Check failed.");
                return;
            }
            EdgeLog.error("Check failed.");
            return;
        }
        EdgeLog.error("Check failed.");
    }
}
