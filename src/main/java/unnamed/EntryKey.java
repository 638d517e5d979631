package unnamed;

import java.util.Objects;

/**
 * A pair: (kind, id) of a carrier entry, or (manifest, signature) of a bootstrap candidate.
 */
public final class EntryKey {
    public final Object manifest;
    public final Object signature;

    public EntryKey(Object manifest, Object signature) {
        this.manifest = manifest;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryKey && Objects.equals(manifest, ((EntryKey) o).manifest)
                && Objects.equals(signature, ((EntryKey) o).signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(manifest, signature);
    }
}
