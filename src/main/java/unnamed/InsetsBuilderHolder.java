/*
 * Builds WindowInsetsWrapper objects from a platform WindowInsets.Builder created at construction.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderHolder extends InsetsBuilderBase {
    public final WindowInsets.Builder builder;

    public InsetsBuilderHolder() {
        this.builder = InsetsBuilders.newBuilder();
    }

    @Override
    public WindowInsetsWrapper build() {
        // The base class's prepare runs before the builder is built. The wrapper is then created
        // without a view, and its root data is cleared.
        prepare();
        final WindowInsetsWrapper insets = WindowInsetsWrapper.from(null, this.builder.build());
        insets.impl.setRootData(null);
        return insets;
    }
}
