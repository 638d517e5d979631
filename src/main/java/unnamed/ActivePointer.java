package unnamed;

/**
 * File names the active pointer holds; bundle is null in the legacy layout.
 */
public final class ActivePointer {
    public final String manifest;
    public final String signature;
    public final String bundle;

    public ActivePointer(String manifest, String signature, String bundle) {
        this.manifest = manifest;
        this.signature = signature;
        this.bundle = bundle;
    }
}
