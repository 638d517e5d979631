/*
 * Creates a new platform WindowInsets.Builder with no insets set.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class InsetsBuilders {
    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }
}
