/*
 * Verifies an Ed25519 signature over payload against the public key loaded from a raw resource. A
 * key that can't be read or parsed throws IllegalStateException, whereas a bad signature or a
 * verifier error only yields false.
 */
package unnamed;

import android.content.Context;

import com.prireto.notvpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Update metadata is signed with Ed25519; the app ships the public key as res/raw/nvt_update_public_key (X.509 DER). */
public abstract class UpdateSignatureVerifier {
    public static boolean verifySignature(Context context, byte[] payload, byte[] signature) {
        PublicKey key;
        // The key is re-read and parsed on each call; try-with-resources closes the resource
        // stream.
        try (InputStream in = context.getResources().openRawResource(R.raw.nvt_update_public_key)) {
            key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("update public key unreadable", e);
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // A signature of the wrong form makes verify throw, and it counts as not verified.
            return false;
        }
    }
}
