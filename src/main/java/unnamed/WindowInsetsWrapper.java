/*
 * Wraps WindowInsets in an Impl; from() also builds a second wrapper for the view's root window
 * insets and stores it as rootData. That root wrapper comes from the plain constructor, so its own
 * rootData stays null.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsWrapper {
    public final Impl impl;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    /** Wraps insets; with a view, its root window insets become the root data. */
    public static WindowInsetsWrapper from(View view, WindowInsets insets) {
        WindowInsetsWrapper wrapper = new WindowInsetsWrapper(insets);
        // A null view, or one not attached to a window, gives no root insets and so no rootData.
        WindowInsets root = view == null ? null : view.getRootWindowInsets();
        if (root != null) {
            wrapper.impl.setRootData(new WindowInsetsWrapper(root));
        }
        return wrapper;
    }

    public static final class Impl {
        public final WindowInsets insets;
        public WindowInsetsWrapper rootData;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public void setRootData(WindowInsetsWrapper rootData) {
            this.rootData = rootData;
        }
    }
}
