/*
 * Subclass of CameraUseCase that adds no fields or behavior of its own.
 */
package unnamed;

public class PreviewUseCase extends CameraUseCase {
}
