/*
 * A concrete CursorSource that adds nothing to the inherited cursor fields.
 */
package unnamed;

public class CursorHolder extends CursorSource {
}
