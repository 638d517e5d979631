package unnamed;

/**
 * A fixed v1 server slot: outer host, inner server name and outer address.
 */
public final class ServerSlot {
    public final String host;
    public final String serverName;
    public final String address;

    public ServerSlot(String host, String serverName, String address) {
        this.host = host;
        this.serverName = serverName;
        this.address = address;
    }
}
