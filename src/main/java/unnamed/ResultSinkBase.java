package unnamed;

/** Where a subscriber's outcome goes. */
public interface ResultSinkBase {
    boolean isDone();

    boolean isCancelled();

    void send(CaptureOutcome outcome);

    void cancel();
}
