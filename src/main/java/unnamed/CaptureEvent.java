/*
 * Wraps one capture event's result object, fixed at construction.
 */
package unnamed;

public final class CaptureEvent {
    public final Object result;

    public CaptureEvent(Object result) {
        this.result = result;
    }
}
