/*
 * An enum with a single constant, DEFAULT, and no behavior.
 */
package unnamed;

public enum EncodingStrategy {
    DEFAULT
}
