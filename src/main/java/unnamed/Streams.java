/*
 * Reads a stream to its end into one array, without closing it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class Streams {
    public static byte[] readBytes(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
