package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class TransportContextBuilder {
    /** Runs each task at once on the calling thread. */
    public static Executor build() {
        return Runnable::run;
    }

    /** Runs each task on the main thread. */
    public static Executor executor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
