package unnamed;

/** A camera use case; its kind is told by its class (UseCaseTypeResolver). */
public abstract class CameraUseCase {
}
