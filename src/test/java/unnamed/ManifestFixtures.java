/*
 * Builds the signed inputs that manifest tests feed in: text manifests, Ed25519 signatures made
 * with a PKCS8 key from the test classpath, and directories prefixed with their signature.
 */
package unnamed;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/** Manifests and public-mirror directories signed with the native stand-in's test key. */
public final class ManifestFixtures {
    private ManifestFixtures() {
    }

    public static byte[] manifest(long sequence, long notBefore, long notAfter, String authority) {
        // One field per line: a header, the sequence, the validity window in whatever units the
        // caller uses (seconds in these tests), then the authority text.
        return ("NVT-MANIFEST-v1\nsequence " + sequence + "\nvalid " + notBefore + " " + notAfter
                + "\n" + authority).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] sign(byte[] data) {
        // If the resource is missing, key is null and readAllBytes fails. Every failure is
        // rethrown as IllegalStateException.
        try (InputStream key = ManifestFixtures.class.getResourceAsStream("/keys/manifest-ed25519.pk8")) {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(key.readAllBytes())));
            signer.update(data);
            return signer.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] publicDirectory(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        // Ed25519 signatures are 64 bytes, so bytes 0 to 63 hold the signature and the UTF-8 JSON
        // follows.
        byte[] signed = new byte[64 + text.length];
        System.arraycopy(sign(text), 0, signed, 0, 64);
        System.arraycopy(text, 0, signed, 64, text.length);
        return signed;
    }
}
