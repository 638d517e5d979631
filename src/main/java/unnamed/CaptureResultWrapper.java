/*
 * Holds a camera2 CaptureResult in a final field set once at construction.
 */
package unnamed;

import android.hardware.camera2.CaptureResult;

public final class CaptureResultWrapper {
    public final CaptureResult captureResult;

    public CaptureResultWrapper(CaptureResult captureResult) {
        this.captureResult = captureResult;
    }
}
