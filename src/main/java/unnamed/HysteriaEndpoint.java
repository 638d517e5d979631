package unnamed;

/**
 * One edge of a carrier bundle: its slot, hosts, signed address, proxy URIs, Hysteria auth and the
 * local ports of its three engines.
 */
public final class HysteriaEndpoint {
    public final int slot;
    public final String outerHost;
    public final String address;
    public final String serverName;
    public final String naive2Proxy;
    public final String naive3Proxy;
    public final String auth;
    public final int naive2Port;
    public final int naive3Port;
    public final int hysteriaPort;

    public HysteriaEndpoint(int slot, String outerHost, String address, String serverName, String naive2Proxy,
            String naive3Proxy, String auth, int naive2Port, int naive3Port, int hysteriaPort) {
        this.slot = slot;
        this.outerHost = outerHost;
        this.address = address;
        this.serverName = serverName;
        this.naive2Proxy = naive2Proxy;
        this.naive3Proxy = naive3Proxy;
        this.auth = auth;
        this.naive2Port = naive2Port;
        this.naive3Port = naive3Port;
        this.hysteriaPort = hysteriaPort;
    }
}
