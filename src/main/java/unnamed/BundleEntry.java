package unnamed;

/**
 * One row of the carrier authority: kind, id, secret, inner server name and signed address.
 */
public final class BundleEntry {
    public final CarrierKind kind;
    public final String id;
    public final String secret;
    public final String serverName;
    public final String address;

    public BundleEntry(CarrierKind kind, String id, String secret, String serverName, String address) {
        this.kind = kind;
        this.id = id;
        this.secret = secret;
        this.serverName = serverName;
        this.address = address;
    }
}
