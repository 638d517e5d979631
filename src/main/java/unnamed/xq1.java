package unnamed;

import java.io.Closeable;

public abstract class xq1 {
    /** closeFinally: closes, keeping a close failure as suppressed by the cause when there is one. */
    public static void a(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) throw new RuntimeException(closeFailure);
            cause.addSuppressed(closeFailure);
        }
    }
}
