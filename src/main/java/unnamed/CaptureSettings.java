/*
 * Image-capture use-case settings whose option lookups go straight to the MutableOptionSet passed
 * in.
 */
package unnamed;

/** Settings of an image-capture use case. */
public final class CaptureSettings extends UseCaseSettings implements OptionSource {
    /**
     * The key of the capture-mode option, named imageCapture.captureMode.
     */
    public static final OptionKey CAPTURE_MODE = new OptionKey("imageCapture.captureMode");

    public CaptureSettings(MutableOptionSet options) {
        super(options);
    }

    @Override
    public boolean containsOption(OptionKey key) {
        return options.containsOption(key);
    }

    @Override
    public Object retrieveOption(OptionKey key) {
        return options.retrieveOption(key);
    }
}
