/*
 * Immutable value object bundling a camera device state callback, a capture session listener and a
 * camera-open retry timeout. The fields are public and final and are set once in the constructor.
 * equals compares all three fields through ObjectEquality.areEqual. hashCode combines the
 * callback's and listener's own hash codes with the timeout's timeoutNs value.
 */
package unnamed;

import android.hardware.camera2.CameraDevice;

public final class CameraInteropConfig {
 
    public final CameraDevice.StateCallback cameraDeviceStateCallback;
 
    public final CameraCaptureSessionListener cameraCaptureSessionListener;
 
    /**
     * Despite the Ns suffix, this holds a CameraOpenRetryTimeout object; hashCode reads its
     * timeoutNs field.
     */
    public final CameraOpenRetryTimeout cameraOpenRetryMaxTimeoutNs;

    public CameraInteropConfig(
            CameraDevice.StateCallback cameraDeviceStateCallback,
            CameraCaptureSessionListener cameraCaptureSessionListener,
            CameraOpenRetryTimeout cameraOpenRetryMaxTimeoutNs
    ) {
        this.cameraDeviceStateCallback = cameraDeviceStateCallback;
        this.cameraCaptureSessionListener = cameraCaptureSessionListener;
        this.cameraOpenRetryMaxTimeoutNs = cameraOpenRetryMaxTimeoutNs;
    }
 
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraInteropConfig)) return false;
        CameraInteropConfig that = (CameraInteropConfig) o;
        if (!ObjectEquality.areEqual(this.cameraDeviceStateCallback, that.cameraDeviceStateCallback)) return false;
        if (!ObjectEquality.areEqual(this.cameraCaptureSessionListener, that.cameraCaptureSessionListener)) return false;
        if (!ObjectEquality.areEqual(this.cameraOpenRetryMaxTimeoutNs, that.cameraOpenRetryMaxTimeoutNs)) return false;
        return true;
    }
 
    @Override
    public final int hashCode() {
        // The hash starts at 0 and folds in each field with multiplier 31, and a null field adds
        // 0. With all three fields null, the result is 0.
        int result = 0;
        result = 31 * result + (cameraDeviceStateCallback == null ? 0 : cameraDeviceStateCallback.hashCode());
        result = 31 * result + (cameraCaptureSessionListener == null ? 0 : cameraCaptureSessionListener.hashCode());
        // Only the timeout's timeoutNs contributes here, not the timeout object's own hashCode.
        result = 31 * result + (cameraOpenRetryMaxTimeoutNs == null ? 0 : Long.hashCode(cameraOpenRetryMaxTimeoutNs.timeoutNs));
        return result;
    }
 
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CameraInteropConfig(");
        sb.append("cameraDeviceStateCallback=" + cameraDeviceStateCallback + ", ");
        sb.append("cameraCaptureSessionListener=" + cameraCaptureSessionListener + ", ");
        sb.append("cameraOpenRetryMaxTimeoutNs=" + cameraOpenRetryMaxTimeoutNs);
        sb.append(")");
        return sb.toString();
    }
 
}
