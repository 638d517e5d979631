package unnamed;

/** A generation's parts: the signed manifest, its signature and the carrier bundle. */
public final class GenerationPayload {
    public final byte[] manifest;
    public final byte[] signature;
    public final byte[] carrierBundle;

    public GenerationPayload(byte[] manifest, byte[] signature, byte[] carrierBundle) {
        this.manifest = manifest;
        this.signature = signature;
        this.carrierBundle = carrierBundle;
    }
}
