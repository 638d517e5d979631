/*
 * A CameraUseCase subclass with no members beyond the ones it inherits.
 */
package unnamed;

public class ImageCaptureUseCase extends CameraUseCase {
}
