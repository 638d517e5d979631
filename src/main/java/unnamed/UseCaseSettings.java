package unnamed;

/** The options a use case was configured with. */
public class UseCaseSettings {
    public final MutableOptionSet options;

    public UseCaseSettings(MutableOptionSet options) {
        this.options = options;
    }
}
