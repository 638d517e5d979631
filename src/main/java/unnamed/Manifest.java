package unnamed;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A parsed carrier authority: its sequence and its rows grouped by kind.
 */
public final class Manifest {
    public final long sequence;
    public final LinkedHashMap<CarrierKind, List<BundleEntry>> entries;

    public Manifest(long sequence, LinkedHashMap<CarrierKind, List<BundleEntry>> entries) {
        this.sequence = sequence;
        this.entries = entries;
    }
}
