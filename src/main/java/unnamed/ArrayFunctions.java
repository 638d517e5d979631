package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ArrayFunctions {
    public static Set toSet(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }

    /** Joins the formatted bytes; defaults is the caller's mask of arguments it left at default. */
    public static String joinToString(byte[] bytes, CharSequence separator, ByteFormat format, int defaults) {
        return ArrayOps.joinToString(bytes, separator, format::format, defaults);
    }

    /** A certificate's fingerprint: the lowercase hex SHA-256 of its encoding. */
    public static String fingerprint(byte[] encoded) {
        try {
            return joinToString(MessageDigest.getInstance("SHA-256").digest(encoded), "", new ByteFormat(14), 30);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
