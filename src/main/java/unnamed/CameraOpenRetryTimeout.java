package unnamed;

public final class CameraOpenRetryTimeout {
    public final long timeoutNs;

    public CameraOpenRetryTimeout(long timeoutNs) {
        this.timeoutNs = timeoutNs;
    }
}
