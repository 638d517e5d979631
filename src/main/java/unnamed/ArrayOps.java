package unnamed;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

/** Array operations in the manner of the Kotlin standard library. */
public abstract class ArrayOps {
    public static byte[] copyOfRange(byte[] array, int fromIndex, int toIndex) {
        if (toIndex > array.length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + array.length + ").");
        }
        return Arrays.copyOfRange(array, fromIndex, toIndex);
    }

    public static Set setOf(Object[] elements) {
        return ArrayFunctions.toSet(elements);
    }

    /** joinToString with a separator and a transform; the mask says the other options are defaults. */
    public static String joinToString(byte[] array, CharSequence separator, Function<Byte, CharSequence> transform, int mask) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) text.append(separator);
            text.append(transform.apply(array[i]));
        }
        return text.toString();
    }
}
