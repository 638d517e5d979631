package unnamed;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * One endpoint probe of EdgeHttpClient.probeEndpoints: answers the endpoint when a connection to
 * its address and port opens over the physical Network, null otherwise.
 */
public final class EdgeProbeTask implements Callable<EdgeEndpoint> {
    public final int index;
    public final EdgeHttpClient client;
    public final EdgeEndpoint endpoint;

    public EdgeProbeTask(int index, EdgeHttpClient client, EdgeEndpoint endpoint) {
        this.index = index;
        this.client = client;
        this.endpoint = endpoint;
    }

    @Override
    public EdgeEndpoint call() {
        Network network = (Network) client.networkProvider.get();
        if (network == null) return null;
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(endpoint.address), endpoint.port), 5000);
            return endpoint;
        } catch (IOException e) {
            return null;
        }
    }
}
