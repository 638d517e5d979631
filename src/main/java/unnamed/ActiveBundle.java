package unnamed;

/**
 * The active generation: manifest, its signature and the carrier bundle (null for a lone manifest).
 */
public final class ActiveBundle {
    public final byte[] manifest;
    public final byte[] signature;
    public final byte[] carrierBundle;

    public ActiveBundle(byte[] manifest, byte[] signature, byte[] carrierBundle) {
        this.manifest = manifest;
        this.signature = signature;
        this.carrierBundle = carrierBundle;
    }
}
