package unnamed;

import java.util.function.Function;

/** Merged transforms of candidate mirrors, chosen by number. */
public final class MirrorTransform implements Function<Object, Object> {
    public final int id;
    public final ManifestUpdater updater;

    public MirrorTransform(int id, ManifestUpdater updater) {
        this.id = id;
        this.updater = updater;
    }

    @Override
    public Object apply(Object mirror) {
        switch (id) {
            case 0:
                // A candidate mirror is an EdgeEndpoint, taken as it is.
                return (EdgeEndpoint) mirror;
            default:
                throw new IllegalArgumentException("unknown mirror transform " + id);
        }
    }
}
