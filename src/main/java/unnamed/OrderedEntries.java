package unnamed;

/**
 * The constants of an enum, in declaration order.
 */
public interface OrderedEntries {
    int getSize();

    boolean isEmpty();

    Object get(int index);
}
