package unnamed;

/** Told when the capture session is aborted, flushed or released. */
public interface SessionCallback {
    void notifyAborted();

    void notifyFlushed();

    void notifyReleased();
}
