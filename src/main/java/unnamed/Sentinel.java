package unnamed;

/** A named marker object, told apart by identity. */
public final class Sentinel {
    public final String name;
    public final int kind;

    public Sentinel(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }
}
