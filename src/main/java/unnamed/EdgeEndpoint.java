package unnamed;

import java.util.Objects;

/**
 * A mirror or edge: the signed address to connect to, the host TLS checks, and the port.
 */
public final class EdgeEndpoint {
    public final String address;
    public final String host;
    public final int port;

    public EdgeEndpoint(String address, String host, int port) {
        this.address = address;
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeEndpoint)) return false;
        EdgeEndpoint other = (EdgeEndpoint) o;
        return address.equals(other.address) && host.equals(other.host) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, host, port);
    }

    @Override
    public String toString() {
        return "EdgeEndpoint(address=" + address + ", host=" + host + ", port=" + port + ")";
    }
}
