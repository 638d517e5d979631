package unnamed;

/** Puts a use case's options into the capture request being built. */
public class BaseConfigApplier {
    public void apply(UseCaseSettings config, CaptureBuilder builder) {
        builder.addOptions(new OptionBundle(OptionSnapshots.of(config.options)));
    }
}
