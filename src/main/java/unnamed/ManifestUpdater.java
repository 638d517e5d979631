/*
 * Keeps the VPN service's generation data current by fetching it from mirrors and handing it to
 * NvtManifestStore for activation. update() first applies a preference-stored rate limit, then
 * filters the candidate mirrors down to hosts and ports in the built-in list. It probes them and,
 * where possible, verifies a bootstrap manifest from a cached public mirror directory. It then
 * fetches either a carrier bundle or a full framed generation until the store accepts one. On
 * success it refreshes the cached directory and candidateMirrors; on any outcome it stores the
 * next check time with random jitter.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.util.Base64;
import android.util.Log;

import com.prireto.notvpn.NativeNvtRuntime;
import com.prireto.notvpn.NvtManifestStore;
import com.prireto.notvpn.NvtVpnService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ManifestUpdater {
    public static final List defaultMirrors;
    public static final byte[] generationMagic;
    public static final int generationHeaderLength;
    public final String stateDirectory;
    public final String userAgent;
    /**
     * Stays "configurationUnavailable" unless a fetch fails with CredentialUnavailableException,
     * which sets "credentialUnavailable"; it is never reset.
     */
    public String failureReason;
    public final SharedPreferences prefs;
    public final SecureRandom random;
    public final EdgeHttpClient fetcher;
    /**
     * Volatile because update() swaps in a whole new list after a verified generation, and readers
     * must see that new reference.
     */
    public volatile List candidateMirrors;

    static {
        // These mirrors act as an allowlist in update(): only candidates matching one of them by
        // host and port are asked for generations. The "nvt.mirror.address" setting, when set,
        // replaces their addresses (README).
        final String localMirror = System.getProperty("nvt.mirror.address");
        defaultMirrors =
                CollectionUtils.listOf(
                        new EdgeEndpoint[] {
                            new EdgeEndpoint(localMirror != null ? localMirror : "203.0.113.10", "mirror1.example", 443),
                            new EdgeEndpoint(localMirror != null ? localMirror : "203.0.113.11", "mirror2.example", 443),
                            new EdgeEndpoint(localMirror != null ? localMirror : "203.0.113.12", "mirror3.example", 24443),
                            new EdgeEndpoint(localMirror != null ? localMirror : "203.0.113.13", "mirror4.example", 24443),
                            new EdgeEndpoint(localMirror != null ? localMirror : "203.0.113.14", "mirror5.example", 24443)
                        });
        generationMagic =
                "NVT-ANDROID-GENERATION-v1\n".getBytes(StandardCharsets.UTF_8);
        // The magic is 26 UTF-8 bytes, so the header is 38 bytes: the magic plus three 4-byte
        // big-endian ints.
        generationHeaderLength = generationMagic.length + 12;
    }

    public ManifestUpdater(
            final NvtVpnService owner,
            final NetworkProvider network,
            final String stateDirectory,
            final String userAgent,
            final List configured) {
        // Throws NullPointerException at once when userAgent is null.
        userAgent.getClass();
        this.stateDirectory = stateDirectory;
        this.userAgent = userAgent;
        failureReason = "configurationUnavailable";
        prefs = owner.getSharedPreferences("nvt-generation-update-v2", Context.MODE_PRIVATE);
        this.random = new SecureRandom();
        this.fetcher = new EdgeHttpClient(network);
        // Starts from the built-in mirrors plus the configured ones, removes duplicates, and
        // passes each through MirrorTransform.
        candidateMirrors =
                CollectionOps.map(
                        CollectionOps.toList(
                                CollectionOps.distinct(
                                        CollectionOps.plus(ManifestUpdater.defaultMirrors, configured))),
                        new MirrorTransform(0, this));
    }

    // Layout: magic, three big-endian lengths, then manifest, signature and bundle.
    public static GenerationPayload parseGeneration(final byte[] encoded) throws IOException {
        int offset;
        // Returns null rather than throwing for short input or a wrong magic; only the first 26
        // bytes are compared.
        if (encoded.length < generationHeaderLength
                || !Arrays.equals(
                        ArrayOps.copyOfRange(encoded, 0, generationMagic.length), generationMagic)) {
            EdgeLog.warn("invalid generation framing");
            return null;
        }
        final ByteBuffer header =
                ByteBuffer.wrap(encoded, generationMagic.length, 12).order(ByteOrder.BIG_ENDIAN);
        final int manifestLength = header.getInt();
        final int signatureLength = header.getInt();
        final int bundleLength = header.getInt();
        // Accepts manifests of 1 to 1048576 bytes, bundles of 1 to 65536 bytes and a signature of
        // exactly 64 bytes.
        if (1 > manifestLength
                || manifestLength >= 1048577
                || signatureLength != 64
                || bundleLength < 1
                || bundleLength >= 65537) {
            EdgeLog.warn("invalid generation component length");
            return null;
        }
        // The sum is done in long so the comparison cannot wrap. For example, manifest 1000,
        // signature 64 and bundle 500 give 38+1000+64+500 = 1602, and the input must be exactly
        // that long, with no trailing bytes.
        final long expected =
                generationHeaderLength
                        + (long) manifestLength
                        + signatureLength
                        + bundleLength;
        if (expected != encoded.length) {
            EdgeLog.warn("generation length mismatch");
            return null;
        }
        // The three slices follow each other with no gaps, so offset ends at encoded.length.
        offset = generationHeaderLength;
        final byte[] manifest =
                ArrayOps.copyOfRange(encoded, offset, manifestLength + offset);
        offset += manifestLength;
        final byte[] signature =
                ArrayOps.copyOfRange(encoded, offset, signatureLength + offset);
        offset += signatureLength;
        final byte[] bundle = ArrayOps.copyOfRange(encoded, offset, bundleLength + offset);
        return new GenerationPayload(manifest, signature, bundle);
    }

    public final JSONObject readCachedDirectory() {
        final String encoded = prefs.getString("public-mirror-directory", null);
        if (encoded == null) {
            return null;
        }
        // A stored directory is at most 16384 bytes, which is 21848 Base64 characters, so anything
        // longer than 22000 is rejected without decoding.
        if (encoded.length() > 22000) {
            return null;
        }
        Object result;
        try {
            Object directory;
            // Base64.NO_WRAP matches how cacheDirectory() encodes it.
            final byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
            // The native runtime turns the raw bytes into JSON, or returns null, which gives a
            // null result.
            final String json = NativeNvtRuntime.INSTANCE.nativePublicDirectory(decoded);
            if (json != null) {
                directory = new JSONObject(json);
            } else {
                directory = null;
            }
            result = Result.constructor_impl(directory);
        } catch (Throwable e) {
            result = ResultOps.createFailure(e);
        }
        // Decode, native and JSON errors are all caught and reported as null, the same as "nothing
        // cached".
        if (!Result.isFailure_impl(result)) {
            return (JSONObject) result;
        } else {
            return null;
        }
    }

    public final void cacheDirectory(
            final EdgeEndpoint source,
            final byte[] manifest,
            final long sequence)
            throws IOException, NoSuchAlgorithmException, JSONException {
        final JSONObject existing = readCachedDirectory();
        // Fetches only when nothing is cached or the cached sequence is older, so an equal or
        // newer cached directory is kept.
        if (existing == null || existing.getLong("sequence") < sequence) {
            EdgeEndpoint directorySource = source;
            // A source on any port other than 443 is swapped for a random built-in mirror.
            if (source.port != 443) {
                directorySource = (EdgeEndpoint) CollectionOps.random(defaultMirrors);
            }
            // Responses are capped at 16384 bytes, which keeps the Base64 form within
            // readCachedDirectory's 22000-character limit.
            final byte[] directory =
                    fetcher.fetchManifest(
                            directorySource, "/nvt/authority/publishers.v1", 16384);
            final String json =
                    NativeNvtRuntime.INSTANCE.nativePublicDirectory(directory);
            if (json != null) {
                final JSONObject parsed = new JSONObject(json);
                final byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifest);
                final String manifestDigest =
                        ArrayOps.joinToString(
                                digest, "", new ByteFormatter(7), 30);
                // Stores the fetched bytes only when the directory's sequence equals the active
                // one and its manifest_sha256 equals the hex SHA-256 of the active manifest;
                // otherwise the old cache stays.
                if (parsed.getLong("sequence") == sequence
                        && KotlinIntrinsics.areEqual(
                                parsed.getString("manifest_sha256"), manifestDigest)) {
                    prefs.edit().putString(
                            "public-mirror-directory",
                            Base64.encodeToString(directory, Base64.NO_WRAP))
                            .apply();
                }
            }
        }
    }

    public final boolean update(
            final NvtManifestStore store,
            final boolean force)
            throws ErrnoException, URISyntaxException, NoSuchAlgorithmException,
                    JSONException {
        final long now = System.currentTimeMillis();
        // Without force, calls before the stored time return false at once. A missing preference
        // reads as 0, so the first call always proceeds.
        if (!force && now < prefs.getLong("next-check-millis", 0L)) {
            return false;
        }
        final List<EdgeEndpoint> mirrors = candidateMirrors;
        final ArrayList managed = new ArrayList<>();
        // Keep only candidates whose host and port match a built-in mirror.
        for (final EdgeEndpoint candidate : mirrors) {
            final List defaults = ManifestUpdater.defaultMirrors;
            // An empty built-in list lets no candidate through, which ends in the failure schedule
            // below.
            if (defaults != null && defaults.isEmpty()) {
                continue;
            }
            for (final EdgeEndpoint known : (List<EdgeEndpoint>) defaults) {
                if (KotlinIntrinsics.areEqual(known.host, candidate.host) && known.port == candidate.port) {
                    managed.add(candidate);
                    break;
                }
            }
        }
        // With no allowed mirror, the short retry delay is scheduled.
        if (managed.isEmpty()) {
            scheduleNextCheck(now, false);
            return false;
        }
        // These probed mirrors are the sources for the bundle and generation requests below.
        final Iterable probed = fetcher.probeEndpoints(managed);
        final long unixSeconds = now / 1000L;

        EntryKey bootstrap = null;
        final JSONObject directory = readCachedDirectory();
        final List publicMirrors;
        JSONArray array;
        JSONObject item;
        label_0098: {
            // A missing directory, or one without public_mirrors, leaves an empty list, so no
            // bootstrap is attempted.
            if (directory != null) {
                array = directory.getJSONArray("public_mirrors");
                if (array != null) {
                    final IndexRange indices = RangeOps.until(0, array.length());
                    publicMirrors = new ArrayList<>(IterableUtils.collectionSizeOrDefault(indices));
                    final IndexIterator indexIterator = indices.iterator();
                    while (true) {
                        if (!indexIterator.hasNext) {
                            break label_0098;
                        }
                        item = array.getJSONObject(indexIterator.nextInt());
                        publicMirrors.add(
                                new EdgeEndpoint(
                                        Objects.requireNonNull(item.getString("ipv4")),
                                        Objects.requireNonNull(item.getString("host")),
                                        item.getInt("port")));
                    }
                }
            }
            publicMirrors = EmptyListHolder.EMPTY;
        }
        // Only the first probed public mirror is tried; if its manifest fails or is not accepted,
        // bootstrap stays null.
        for (final EdgeEndpoint source : (Iterable<EdgeEndpoint>) CollectionOps.take(1, fetcher.probeEndpoints(publicMirrors))) {
            Object candidate;
            try {
                final byte[] manifest =
                        fetcher.fetchManifest(
                                source, "/nvt/authority/manifest.cbor", 1048576);
                final byte[] signature =
                        fetcher.fetchManifest(source, "/nvt/authority/manifest.sig", 64);
                final int status =
                        NativeNvtRuntime.INSTANCE.assessManifest(
                                stateDirectory,
                                manifest,
                                signature,
                                unixSeconds);
                // Both ACCEPTED and IDEMPOTENT count as verified and keep the manifest and
                // signature pair; any other status or exception gives null.
                candidate =
                        Result.constructor_impl(
                                ArrayOps.setOf(new Integer[] {NativeNvtRuntime.MANIFEST_ACCEPTED, NativeNvtRuntime.MANIFEST_IDEMPOTENT}).contains(status)
                                        ? new EntryKey(manifest, signature)
                                        : null);
            } catch (Throwable e) {
                candidate = ResultOps.createFailure(e);
            }
            if (Result.isFailure_impl(candidate)) {
                candidate = null;
            }
            bootstrap = (EntryKey) candidate;
            if (bootstrap != null) {
                break;
            }
        }

        // With a verified bootstrap manifest, try the carrier bundle first, then a full generation.
        final Iterable entries;
        // The null entry means "fetch a full generation". With a bootstrap, every probed mirror is
        // first asked for a carrier bundle to pair with the bootstrap manifest, and only then for
        // full generations.
        if (bootstrap != null) {
            entries = CollectionUtils.listOf(new EntryKey[] { bootstrap, null });
        } else {
            entries = CollectionUtils.listOf(new EntryKey[] { null });
        }
        for (final EntryKey entry : (Iterable<EntryKey>) entries) {
            for (final EdgeEndpoint source : (Iterable<EdgeEndpoint>) probed) {
                Object payloadResult;
                try {
                    GenerationPayload fetched;
                    if (entry != null) {
                        // The bundle is capped at 65536 bytes, matching the largest bundle
                        // parseGeneration allows.
                        final byte[] bundle = fetcher.requestWithDigest(source, "/nvt/android/v1/carrier-bundle", userAgent, "application/vnd.nvt.android-carrier-bundle-v1+json", new byte[0], null, 65536);
                        fetched = new GenerationPayload((byte[]) entry.manifest, (byte[]) entry.signature, bundle);
                    } else {
                        // The 1114240-byte cap covers the largest frame parseGeneration accepts:
                        // 38+1048576+64+65536 = 1114214 bytes.
                        final byte[] encoded = fetcher.requestWithDigest(source, "/nvt/android/v2/generation", userAgent, "application/vnd.nvt.android-generation-v1", new byte[0], null, 1114240);
                        try {
                            fetched = parseGeneration(encoded);
                        } finally {
                            // The framed bytes are zeroed whether parsing succeeds or throws; the
                            // parsed payload holds its own copies.
                            Arrays.fill(encoded, 0, encoded.length, (byte)0);
                        }
                    }
                    payloadResult = Result.constructor_impl(fetched);
                } catch (Throwable e) {
                    payloadResult = ResultOps.createFailure(e);
                }
                final Throwable failure = Result.exceptionOrNull_impl(payloadResult);
                if (failure != null) {
                    // Failures are logged by exception class only, and the loop then moves on to
                    // the next mirror.
                    if (failure instanceof CredentialUnavailableException) {
                        failureReason = "credentialUnavailable";
                    }
                    Log.w("NvtManifestUpdater",
                            "generation source " + source.address + " failed: " + failure.getClass().getSimpleName());
                }
                if (Result.isFailure_impl(payloadResult)) {
                    payloadResult = null;
                }
                final GenerationPayload payload = (GenerationPayload) payloadResult;
                if (payload == null) {
                    continue;
                }
                final int status;
                try {
                    status = store.activateGeneration(payload.manifest, payload.signature, payload.carrierBundle, now / 1000L);
                } finally {
                    // The carrier bundle buffer is zeroed after activation even when
                    // activateGeneration throws.
                    Arrays.fill(payload.carrierBundle, 0, payload.carrierBundle.length, (byte)0);
                }
                // A rejected payload moves on to the next mirror instead of ending the update.
                if (status != NativeNvtRuntime.MANIFEST_ACCEPTED && status != NativeNvtRuntime.MANIFEST_IDEMPOTENT) {
                    Log.w("NvtManifestUpdater", "generation candidate rejected status=" + status);
                    continue;
                }
                // The active bundle is reloaded from the store, so the follow-up steps use what
                // the store holds, not the fetched payload.
                final ActiveBundle active = store.loadActive(unixSeconds).active;
                final String carrierAuthority;
                if (active != null) {
                    carrierAuthority = NativeNvtRuntime.INSTANCE.carrierAuthority(stateDirectory, active.manifest, active.signature, unixSeconds);
                } else {
                    carrierAuthority = null;
                }
                // Without both an active carrier bundle and a carrier authority, the directory and
                // mirror refresh are skipped, but the update still counts as a success.
                if ((active != null ? active.carrierBundle : null) != null && carrierAuthority != null) {
                    final long sequence = CarrierBundle.parseManifest(carrierAuthority).sequence;
                    Log.i("NvtManifestUpdater", "Verified active manifest sequence=" + sequence);
                    // Forced updates skip the directory refresh, and any failure in it is caught
                    // and ignored, so it cannot undo the success.
                    if (!force) {
                        try {
                            this.cacheDirectory(source, active.manifest, sequence);
                            Result.constructor_impl(Unit.INSTANCE);
                        } catch (Throwable e) {
                            Result.constructor_impl(new Result.Failure(e));
                        }
                    }
                    prefs.edit().putString("last-verified-issuer", source.host).apply();
                    // The new list puts the verified source first, then the built-in mirrors, then
                    // endpoints parsed from the bundle, with duplicates removed. Unlike the
                    // constructor's list, these entries are not passed through MirrorTransform.
                    final List plus = CollectionOps.plus(CollectionUtils.listOfNotNull(source), ManifestUpdater.defaultMirrors);
                    candidateMirrors = CollectionOps.toList(
                            CollectionOps.distinct(
                                    CollectionOps.plus(plus, CarrierBundle.parseBundleEndpoints(carrierAuthority, active.carrierBundle))));
                }
                // The first accepted payload ends the update, and the other entries and mirrors
                // are not tried.
                this.scheduleNextCheck(now, true);
                return true;
            }
        }
        // Reached when every entry and every mirror either failed or was rejected.
        this.scheduleNextCheck(now, false);
        return false;
    }

    public final void scheduleNextCheck(final long now, final boolean success) {
        long delayMs;
        // The base delay is one hour after success and five minutes after failure.
        if (success) {
            delayMs = 3600000L;
        } else {
            delayMs = 300000L;
        }
        // floorMod with a positive divisor gives jitter from 0 to 900000 ms. For example, a
        // failure with jitter 120000 sets the next check to now + 300000 + 120000 = now + 420000
        // ms, seven minutes ahead.
        final long nextDelay = delayMs + Math.floorMod(random.nextLong(), 900001L);
        prefs.edit().putLong("next-check-millis", now + nextDelay).apply();
    }
}
