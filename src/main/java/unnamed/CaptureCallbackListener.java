/*
 * Callbacks for a frame: timing start, then completed results and events, each with a sequence
 * number.
 */
package unnamed;

public interface CaptureCallbackListener {
    void startTiming(TimestampedFrame frame);

    void onCaptureCompleted(TimestampedFrame frame, long sequenceNumber, CaptureResultWrapper result);

    void onEvent(TimestampedFrame frame, long sequenceNumber, CaptureEvent event);
}
