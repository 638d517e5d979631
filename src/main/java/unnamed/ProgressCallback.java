package unnamed;

/** Download progress: bytes received so far, and the total when the server gave one. */
public interface ProgressCallback {
    void onProgress(long received, Long total);
}
