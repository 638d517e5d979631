/*
 * Lifecycle states ordered from DESTROYED to RESUMED. isAtLeast compares by declaration order, so
 * STARTED.isAtLeast(CREATED) is true, and reordering the constants would change every result.
 */
package unnamed;

public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;

    public final boolean isAtLeast(final LifecycleState state) {
        state.getClass();
        return this.compareTo(state) >= 0;
    }
}
