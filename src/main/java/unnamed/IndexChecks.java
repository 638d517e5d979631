/*
 * Offers a single helper that always throws IndexOutOfBoundsException without a message.
 */
package unnamed;

public abstract class IndexChecks {
    public static void outOfBounds() {
        throw new IndexOutOfBoundsException();
    }
}
