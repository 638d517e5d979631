/*
 * Saves the completer that a callback-to-future adapter passes to resolve onto the shared surface,
 * under surface.lock, so the surface can complete that future later; the id given at construction
 * picks the termination slot or the close slot.
 */
package unnamed;

/**
 * Stores the completer for the surface's termination (id 0) or close, and returns a tag naming it.
 */
public final class DeferrableSurfaceCallback implements CallbackToFutureAdapter.Resolver {
    public final DeferrableSurface surface;
    public final int resolverId;

    public DeferrableSurfaceCallback(DeferrableSurface surface, int id) {
        this.resolverId = id;
        this.surface = surface;
    }

    @Override
    public final Object resolve(CallbackToFutureAdapter.Completer completer) {
        // Any id other than 0 selects the close slot, not only 1.
        switch (resolverId) {
            case 0:
                synchronized (surface.lock) {
                    surface.terminationCompleter = completer;
                }
                return "DeferrableSurface-termination(" + surface + ")";
            default:
                synchronized (surface.lock) {
                    surface.closeCompleter = completer;
                }
                return "DeferrableSurface-close(" + surface + ")";
        }

    }
}
