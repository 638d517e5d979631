/*
 * Holds one HolderConfig set at construction.
 */
package unnamed;

public final class UseCaseHolder {
    public final HolderConfig config;

    public UseCaseHolder(HolderConfig config) {
        this.config = config;
    }
}
