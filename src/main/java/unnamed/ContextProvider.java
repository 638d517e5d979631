/*
 * Maps a value according to the number it was built with. Only number 4 is handled: it casts the
 * input to a List and wraps it in a Transport.
 */
package unnamed;

import java.util.List;
import java.util.function.Function;

/** Merged lambdas, told apart by number. */
public final class ContextProvider implements Function<Object, Object> {
    public final int number;

    public ContextProvider(int number) {
        this.number = number;
    }

    @Override
    public Object apply(Object value) {
        switch (number) {
            case 4:
                // Quirk settings -> the device's quirks.
                return new Transport((List<?>) value);
            // Any other number fails only when apply runs, not when the instance is constructed.
            default:
                throw new IllegalStateException("ContextProvider " + number);
        }
    }
}
