package unnamed;

/** A generation's parts: the signed manifest, its signature and the carrier bundle. */
public final class GenerationPayload {
    public final byte[] manifest;
    public final byte[] signature;
    public final byte[] encodedGeneration;

    public GenerationPayload(byte[] manifest, byte[] signature, byte[] encodedGeneration) {
        this.manifest = manifest;
        this.signature = signature;
        this.encodedGeneration = encodedGeneration;
    }
}
