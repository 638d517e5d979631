/*
 * Character checks: control characters, whitespace by either Java test, and a radix range check, 2
 * to 36, that returns the radix.
 */
package unnamed;

public abstract class CharUtil {
    /** Control characters, which no network address holds. */
    public static boolean isForbidden(char c) {
        return Character.isISOControl(c);
    }

    public static boolean isWhitespace(char c) {
        // A no-break space counts too, since isSpaceChar accepts it though isWhitespace does not.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
        return radix;
    }
}
