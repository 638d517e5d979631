package unnamed;

/**
 * Merged join transforms: 5 writes naive's host-resolver-rules entry for a listener, mapping its
 * endpoint's outer host to the endpoint's signed address.
 */
public final class JoinTransform {
    public final int id;

    public JoinTransform(int id) {
        this.id = id;
    }

    public CharSequence invoke(Object element) {
        if (id == 5) {
            HysteriaEndpoint endpoint = (HysteriaEndpoint) ((ConfigEntry) element).endpoint;
            return "MAP " + endpoint.outerHost + " " + endpoint.address;
        }
        throw new IllegalStateException("unknown transform " + id);
    }
}
