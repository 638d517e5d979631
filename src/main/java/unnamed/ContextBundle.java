/*
 * Bundles an Android Context with two TimeSource clocks, one for wall time and one monotonic, in
 * final fields.
 */
package unnamed;

import android.content.Context;

public final class ContextBundle {
    public final Context context;
    public final TimeSource wallClock;
    public final TimeSource monotonicClock;

    public ContextBundle(Context context, TimeSource wallClock, TimeSource monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
