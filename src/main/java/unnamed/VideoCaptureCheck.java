package unnamed;

/**
 * The video use case lives in another library that this one can't see, so it is told by its
 * class name.
 */
public abstract class VideoCaptureCheck {
    public static boolean isVideoCapture(CameraUseCase useCase) {
        return "VideoCapture".equals(useCase.getClass().getSimpleName());
    }
}
