/*
 * Formats a mode number as text, so 3 gives OperatingMode(mode=3).
 */
package unnamed;

public abstract class OperatingModeFormatter {
    public static String toString(int mode) {
        return "OperatingMode(mode=" + mode + ')';
    }
}
