package unnamed;

import java.io.Closeable;

public abstract class CloseablesKt {
    /** Closes after a failure, keeping a failure of close as suppressed by the first. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause != null) {
                cause.addSuppressed(closeFailure);
            }
        }
    }
}
