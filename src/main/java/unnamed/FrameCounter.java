/*
 * Wraps a single frame number in a final long field.
 */
package unnamed;

public final class FrameCounter {
    public final long frameNumber;

    public FrameCounter(long frameNumber) {
        this.frameNumber = frameNumber;
    }
}
