package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Merged thread factories, chosen by number. */
public final class NumberedThreadFactory implements ThreadFactory {
    public final int id;
    private final AtomicInteger count = new AtomicInteger();

    public NumberedThreadFactory(int id) {
        this.id = id;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (id) {
            case 0: {
                // The Edge probe pool: daemon threads, so a pending probe never holds the process.
                Thread thread = new Thread(r, "NvtEdgeProbe-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
            default:
                throw new IllegalArgumentException("unknown thread factory " + id);
        }
    }
}
