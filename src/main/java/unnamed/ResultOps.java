/*
 * Wraps an exception in Result.Failure, the marker of a failed outcome.
 */
package unnamed;

public abstract class ResultOps {
    public static Object createFailure(Throwable exception) {
        return new Result.Failure(exception);
    }
}
