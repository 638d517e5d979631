/*
 * Value type wrapping a camera id string. Equality and hash code come from that string, and
 * toString prefixes it with "CameraId-".
 */
package unnamed;

public final class CameraId {
    public final String cameraId;

    public CameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * A null id throws at getClass; a blank one is reported through EdgeLog.argumentError.
     */
    public static void checkNotBlank(String id) {
        id.getClass();
        if (!StringChecks.isBlank(id)) {
            return;
        }
        EdgeLog.argumentError("CameraId cannot be null or blank!");
    }

    /**
     * For example, "0" becomes "CameraId-0".
     */
    public static String formatId(String cameraId) {
        return DataEncoderRegistry.concat("CameraId-", cameraId);
    }

    public final String toString() {
        return formatId(cameraId);
    }

    public final boolean equals(Object o) {
        if (o instanceof CameraId) {
            String other = ((CameraId)o).cameraId;

            if (Equality.areEqual(cameraId, other)) {
                return true;
            }
        }

        return false;
    }

    public final int hashCode() {
        return cameraId.hashCode();
    }
}
