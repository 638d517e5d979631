package unnamed;

/**
 * One naive listener: local port, proxy URI and the endpoint it serves.
 */
public final class ConfigEntry {
    public final Object port;
    public final Object proxy;
    public final Object endpoint;

    public ConfigEntry(Object port, Object proxy, Object endpoint) {
        this.port = port;
        this.proxy = proxy;
        this.endpoint = endpoint;
    }
}
