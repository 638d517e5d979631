/*
 * True for empty or all-whitespace text; a null value throws.
 */
package unnamed;

public abstract class StringChecks {
    public static boolean isBlank(String value) {
        return value.isBlank();
    }
}
