/*
 * Gives read access to options: a presence check and a value lookup by OptionKey.
 */
package unnamed;

public interface OptionSource {
    boolean containsOption(OptionKey key);

    Object retrieveOption(OptionKey key);
}
