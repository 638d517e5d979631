/*
 * Holds a retry timeout in nanoseconds as a value: two instances are equal when their timeoutNs
 * match, and hash and text follow that one field.
 */
package unnamed;

public final class CameraOpenRetryTimeout {
    public final long timeoutNs;

    public CameraOpenRetryTimeout(long timeoutNs) {
        this.timeoutNs = timeoutNs;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof CameraOpenRetryTimeout && ((CameraOpenRetryTimeout) o).timeoutNs == timeoutNs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(timeoutNs);
    }

    @Override
    public final String toString() {
        return "CameraOpenRetryTimeout(timeoutNs=" + timeoutNs + ")";
    }
}
