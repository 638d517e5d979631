package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Carrier authorities and bundles that CarrierBundle accepts, and the engine stand-ins' install. */
public final class CarrierFixtures {
    /**
     * Credentials placed into each edge; the engine test expects HYSTERIA_AUTH back in the
     * generated hysteria2 config.
     */
    static final String USER_INFO = "nvt:proxy-password-0123456789";
    static final String HYSTERIA_AUTH = "hysteria-auth-0123456789";

    private CarrierFixtures() {
    }

    /** A valid authority with one edge: one row of each kind, id edge1, address 192.0.2.10. */
    public static String authority(long sequence) {
        return header(sequence) + rows("edge1", "edge1-secret", "inner1.example", "192.0.2.10");
    }

    /** A valid v2 bundle for authority(sequence). */
    public static byte[] bundleV2(long sequence) {
        return bundle("nvt-android-carrier-bundle-v2", sequence, edge(1, "edge1.example", "inner1.example", "edge1"));
    }

    static String header(long sequence) {
        // Tests vary the sequence: 0 is refused, and a bundle must carry the same sequence as its
        // authority.
        return "NVT-CARRIER-AUTHORITY-v2 " + sequence + "\n";
    }

    /** One row of each kind for the same edge. */
    static String rows(String id, String secret, String serverName, String address) {
        StringBuilder rows = new StringBuilder();
        // Writes the three kinds in a fixed order, each as space-separated kind, id, secret,
        // server name and address, one per line.
        for (String kind : new String[]{"naive2", "naive3", "hysteria2"}) {
            rows.append(kind).append(' ').append(id).append(' ').append(secret).append(' ')
                    .append(serverName).append(' ').append(address).append('\n');
        }
        return rows.toString();
    }

    /** A bundle edge; its "" key names the manifest id of all three kinds. */
    static JSONObject edge(int slot, String outerHost, String innerServerName, String id) {
        try {
            // Both proxy URLs point at the outer host on port 24443; the "" key is how a v2 edge
            // names its manifest row.
            return new JSONObject().put("slot", slot).put("outerHost", outerHost)
                    .put("innerServerName", innerServerName).put("", id)
                    .put("naive2Proxy", "https://" + USER_INFO + "@" + outerHost + ":24443")
                    .put("naive3Proxy", "quic://" + USER_INFO + "@" + outerHost + ":24443")
                    .put("hysteriaAuth", HYSTERIA_AUTH);
        } catch (JSONException e) {
            // JSONObject.put declares a checked JSONException, which is rethrown unchecked so
            // fixtures can be used inline.
            throw new IllegalStateException(e);
        }
    }

    static byte[] bundle(String schema, long sequence, JSONObject... edges) {
        try {
            return new JSONObject().put("schema", schema).put("sequence", sequence)
                    .put("edges", new JSONArray(Arrays.asList(edges))).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the engine stand-in into the app's nativeLibraryDir under both engine names. */
    public static void installEngines(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // When nativeLibraryDir is null, it is set to a lib directory beside the files directory,
        // so this copy and the engine lookup use the same path.
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(context.getFilesDir().getParentFile(), "lib").getPath();
        }
        File engine = new File(System.getProperty("nvt.native.dir"), "nvt_engine");
        try {
            for (String name : new String[]{"libnvt_naive_engine.so", "libnvt_hysteria_engine.so"}) {
                File target = new File(info.nativeLibraryDir, name);
                target.getParentFile().mkdirs();
                Files.copy(engine.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // A copy that cannot be made executable fails here rather than when the engine is
                // launched.
                if (!target.setExecutable(true)) {
                    throw new IllegalStateException("not executable: " + target);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
