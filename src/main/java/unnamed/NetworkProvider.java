package unnamed;

/**
 * Supplies the physical android.net.Network that Edge requests go over (null when there is none).
 */
@FunctionalInterface
public interface NetworkProvider {
    Object get();
}
