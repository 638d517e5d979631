package unnamed;

import android.hardware.camera2.CaptureRequest;

public abstract class RequestOptions {
    /** The option that sets a capture-request key. */
    public static OptionKey keyOf(CaptureRequest.Key<?> key) {
        return new OptionKey("captureRequest." + key.getName());
    }
}
