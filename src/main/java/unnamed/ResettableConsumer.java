/*
 * Consumer of capture data items whose accumulated state reset clears.
 */
package unnamed;

public interface ResettableConsumer {
    void consume(CaptureData data);

    void reset();

}
