package unnamed;

public abstract class InsetsBuilderBase {
    /** Applies what must be set before build; the base has nothing to apply. */
    public void prepare() {
    }

    public abstract WindowInsetsWrapper build();
}
