/*
 * Orders objects by a numbered rule, casting each argument to the type that rule expects; an
 * unknown number throws.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Merged comparators: 5 server-slot entries by slot number, 6 and 7 endpoints by slot, 8 carrier
 * entries by id.
 */
public final class Comparators implements Comparator<Object> {
    public final int id;

    public Comparators(int id) {
        this.id = id;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (id) {
            case 5:
                // Keys must be Integers; keys 2 and 1 order as 1, then 2.
                return ((Integer) ((Map.Entry) a).getKey()).compareTo((Integer) ((Map.Entry) b).getKey());
            case 6:
            case 7:
                // Rules 6 and 7 give the same order, by slot number.
                return Integer.compare(((HysteriaEndpoint) a).slot, ((HysteriaEndpoint) b).slot);
            case 8:
                // Ids compare as strings, so "10" sorts before "9".
                return ((BundleEntry) a).id.compareTo(((BundleEntry) b).id);
            default:
                throw new IllegalStateException("unknown comparator " + id);
        }
    }
}
