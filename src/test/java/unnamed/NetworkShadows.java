/*
 * Adds three Robolectric shadows, each handing the work to the JVM instead of Android internals.
 */
package unnamed;

import android.net.Network;
import android.os.SystemClock;
import android.system.OsConstants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * What Robolectric's Android lacks for Edge connections (registered in robolectric.properties):
 * Os.inet_pton (numeric addresses only) and Network.getAllByName (the JVM's lookup); and a
 * SystemClock.sleep that waits, as Android's does, while an engine opens its ports.
 */
public final class NetworkShadows {
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Linux extends ShadowLinux {
        @Implementation
        protected InetAddress inet_pton(int family, String address) {
            boolean v4 = family == OsConstants.AF_INET;
            // The pattern keeps host names away from getByName. An IPv4 address may hold only
            // digits and dots; an IPv6 address needs at least one colon.
            if (!address.matches(v4 ? "[0-9.]+" : "[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) return null;
            try {
                InetAddress parsed = InetAddress.getByName(address);
                // A literal of the other family gives null, for example an IPv4 address requested
                // with AF_INET6.
                return (parsed instanceof Inet4Address) == v4 ? parsed : null;
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    @Implements(Network.class)
    public static class NetworkLookup extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            // Resolves with the JVM's resolver, whatever network the Network object refers to.
            return InetAddress.getAllByName(host);
        }
    }

    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                // Blocks for real, then moves Robolectric's paused clock forward by the same
                // amount so uptime readings agree. An interrupt ends the wait early but leaves the
                // thread's interrupt flag set.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }
}
