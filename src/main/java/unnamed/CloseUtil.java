package unnamed;

import java.io.Closeable;
import java.io.IOException;

public abstract class CloseUtil {
    /** Closes after a failure; a failure to close is kept as suppressed by the first one. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (IOException e) {
            cause.addSuppressed(e);
        }
    }
}
