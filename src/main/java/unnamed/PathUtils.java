package unnamed;

import java.io.File;

public abstract class PathUtils {
    /** Length of the root prefix of a path: 1 for an absolute path, else 0. */
    public static int rootLength(String path) {
        return path.startsWith(File.separator) ? 1 : 0;
    }
}
