/*
 * Builds a File named name inside dir with the two-argument File constructor.
 */
package unnamed;

import java.io.File;

public abstract class FilePaths {
    public static File resolve(File dir, String name) {
        return new File(dir, name);
    }
}
