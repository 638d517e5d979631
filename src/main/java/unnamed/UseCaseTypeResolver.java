/*
 * Maps a camera use case to its UseCaseType.
 */
package unnamed;

public final class UseCaseTypeResolver {
    /**
     * Checks run in order and the first match wins. Video capture is detected through
     * VideoCaptureCheck rather than instanceof. A use case that passes none of the tests is
     * UNDEFINED, and a null argument throws at getClass.
     */
    public static UseCaseType typeOf(final CameraUseCase useCase) {
        useCase.getClass();
        if (useCase instanceof PreviewUseCase) {
            return UseCaseType.PREVIEW;
        }
        if (useCase instanceof ImageCaptureUseCase) {
            return UseCaseType.IMAGE_CAPTURE;
        }
        if (useCase instanceof ImageAnalysisUseCase) {
            return UseCaseType.IMAGE_ANALYSIS;
        }
        if (VideoCaptureCheck.isVideoCapture(useCase)) {
            return UseCaseType.VIDEO_CAPTURE;
        }
        if (useCase instanceof StreamSharingUseCase) {
            return UseCaseType.STREAM_SHARING;
        }
        return UseCaseType.UNDEFINED;
    }
}
