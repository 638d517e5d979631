package unnamed;

import java.util.Map;

/** A file provider's roots (name -> directory as java.io.File) under its authority. */
public final class RootPaths {
    public final String authority;
    public final Map roots;

    public RootPaths(String authority, Map roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
