/*
 * Stand-in for the camera library's ImageCapturePixelHDRPlusQuirk: a marker that a device needs
 * zero-shutter-lag set from the capture mode. The real class ships only in an AAR (camera-camera2)
 * whose quirk interface lives in a further AAR.
 */
package androidx.camera.camera2.compat.quirk;

public final class ImageCapturePixelHDRPlusQuirk {
}
