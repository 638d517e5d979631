package unnamed;

import java.io.File;

public abstract class FileUtils {
    public static File child(File parent, String name) {
        return new File(parent, name);
    }

    /** Deletes a directory with everything in it; true when nothing is left. */
    public static boolean clearDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                clearDirectory(child);
            }
        }
        return directory.delete() || !directory.exists();
    }

    /** relative under base, or relative itself when it is absolute. */
    public static File resolve(File base, File relative) {
        if (relative.isAbsolute()) {
            return relative;
        }
        String basePath = base.getPath();
        if (basePath.isEmpty() || basePath.endsWith(File.separator)) {
            return new File(basePath + relative.getPath());
        }
        return new File(basePath + File.separatorChar + relative.getPath());
    }
}
