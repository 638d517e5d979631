package unnamed;

/** code: 0 matched, 1 frame limit exceeded, 2 timestamp limit exceeded. */
public final class CaptureOutcome {
    public final int code;
    public final CaptureResultWrapper result;

    public CaptureOutcome(int code, CaptureResultWrapper result) {
        this.code = code;
        this.result = result;
    }
}
