/*
 * Pairs an int status code with the ActiveBundle that a load produced.
 */
package unnamed;

public final class LoadResult {
    public final int status;
    public final ActiveBundle active;

    public LoadResult(int status, ActiveBundle active) {
        this.status = status;
        this.active = active;
    }
}
