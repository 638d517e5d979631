/*
 * A class with no members and no behaviour of its own.
 */
package unnamed;

public class CameraCaptureSessionListener {
}
