package unnamed;

/**
 * Waits for a capture result that matches its predicate. Frame and timestamp thresholds (null for
 * none) count from the first result it sees.
 */
public final class CaptureSubscriber {
    public interface Predicate {
        Object matches(CaptureResultWrapper result);
    }

    public final ResultSink sink;
    public final Predicate predicate;
    public final Long frameThreshold;
    public final Long timestampThreshold;
    public TimingStart timingStart;
    public FrameCounter frameCounter;
    public Long lastTimestamp;

    public CaptureSubscriber(ResultSink sink, Predicate predicate, Long frameThreshold, Long timestampThreshold) {
        this.sink = sink;
        this.predicate = predicate;
        this.frameThreshold = frameThreshold;
        this.timestampThreshold = timestampThreshold;
    }

    /** The session was aborted, flushed or released: no result will come, so the wait ends. */
    public void notifyChanged() {
        sink.cancel();
    }
}
