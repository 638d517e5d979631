/*
 * A CameraUseCase subclass that adds no members of its own.
 */
package unnamed;

public class ImageAnalysisUseCase extends CameraUseCase {
}
