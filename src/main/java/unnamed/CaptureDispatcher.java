/*
 * Fans capture results out to registered subscribers, each waiting for one result that its
 * predicate accepts within a frame-count limit and a sensor-timestamp limit. startTiming stamps
 * each subscriber's start mark from the first frame it sees. dispatchCaptureResult then ignores
 * results older than that mark, records the first frame number and sensor timestamp as baselines,
 * and sends one outcome to the subscriber's sink before removing it. Abort, flush and release
 * callbacks only call notifyChanged on every subscriber. Subscribers whose sink is already done or
 * cancelled are dropped lazily on the next dispatch.
 */
package unnamed;

import android.hardware.camera2.CaptureResult;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CaptureDispatcher implements SessionCallback, CaptureCallbackListener {

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so the removals inside the dispatch loop
     * neither throw nor disturb the loop.
     */
    public final CopyOnWriteArrayList<CaptureSubscriber> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onCaptureCompleted(TimestampedFrame frame, long sequenceNumber, CaptureResultWrapper result) {
        dispatchCaptureResult(frame.timestampNs(), result);
    }

    @Override
    public void notifyAborted() { listeners.forEach((it) -> it.notifyChanged()); }
    @Override
    public void notifyFlushed() { listeners.forEach((it) -> it.notifyChanged()); }
    @Override
    public void notifyReleased() { listeners.forEach((it) -> it.notifyChanged()); }

    // Outcome codes: 0 matched, 1 frame limit exceeded, 2 timestamp limit exceeded.
    public void dispatchCaptureResult(long timestamp, CaptureResultWrapper result) {
        for (CaptureSubscriber subscriber : listeners) {
            // Finished or cancelled sinks can no longer take an outcome, so the subscriber is
            // pruned here instead of being evaluated.
            if (subscriber.sink.isDone() || subscriber.sink.isCancelled()) {
                listeners.remove(subscriber);
                continue;
            }

            // Results older than the subscriber's start mark are skipped.
            synchronized (subscriber) {
                // A null start mark means startTiming has not reached this subscriber yet, so the
                // result is skipped as well. The lock pairs with the one in startTiming, which
                // writes this field.
                TimingStart startTime = subscriber.timingStart;
                if (startTime == null || timestamp < startTime.timestampNs)
                    continue;
            }

            var sensorTimestamp = result.captureResult.get(CaptureResult.SENSOR_TIMESTAMP);
            var frameNumber = result.captureResult.getFrameNumber();
            
            // The first result past the start mark that carries a sensor timestamp becomes the
            // baseline, so its own difference is 0.
            if (sensorTimestamp != null && subscriber.lastTimestamp == null) {
                subscriber.lastTimestamp = sensorTimestamp;
            }
            var lastTimestamp = subscriber.lastTimestamp;
            // The limit applies only when the threshold, the baseline and the current timestamp
            // are all present. Example: baseline 1000000, threshold 500000, timestamp 1600000
            // gives a difference of 600000, which exceeds the limit and sends outcome 2.
            var timestampRespected = subscriber.timestampThreshold == null || lastTimestamp == null || sensorTimestamp == null ? true : sensorTimestamp - lastTimestamp <= subscriber.timestampThreshold;
            
            if (!timestampRespected) {
                subscriber.sink.send(new CaptureOutcome(2, result));
            } else {
                // The first result that passes the timestamp check fixes the frame-number
                // baseline.
                if (subscriber.frameCounter == null) {
                    subscriber.frameCounter = new FrameCounter(frameNumber);
                }
                var frameCounter = subscriber.frameCounter;
                var frameThreshold = subscriber.frameThreshold;
                // Example: baseline frame 10, threshold 3, frame 14 gives a difference of 4, which
                // exceeds 3 and sends outcome 1.
                var frameRespected =  frameCounter == null || frameThreshold == null ? true : frameNumber - frameCounter.frameNumber <= frameThreshold;

                if (!frameRespected) {
                    subscriber.sink.send(new CaptureOutcome(1, result));
                } else {

                    // A rejected result leaves the subscriber registered with its baselines
                    // intact. The continue skips the removal below, so later results are still
                    // measured against the same baselines.
                    boolean success = (Boolean) subscriber.predicate.matches(result);
                    if (!success) {
                        continue;
                    }
                    subscriber.sink.send(new CaptureOutcome(0, result));
                }
            }
            
            // Reached after any outcome is sent, so each subscriber receives at most one outcome.
            listeners.remove(subscriber);
        }
    }

    @Override
    public void onEvent(TimestampedFrame frame, long sequenceNumber, CaptureEvent event) {
        dispatchCaptureResult(frame.timestampNs(), (CaptureResultWrapper) event.result);
    }

    @Override
    public void startTiming(TimestampedFrame frame) {
        listeners.forEach((it) -> {
            long timestampNs = frame.timestampNs();
            synchronized (it) {
                // Only the first frame sets the mark; later frames leave it unchanged.
                if (it.timingStart == null) {
                    it.timingStart = new TimingStart(timestampNs);
                }
            }
        });
    }
}
