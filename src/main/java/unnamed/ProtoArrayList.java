/*
 * Shows a backing list as a read-only ProtoList: get and size forward to items, and AbstractList
 * rejects add, set and remove.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

/** A read-only list of a message's repeated field. */
public final class ProtoArrayList extends AbstractList<Object> implements ProtoList {
    /**
     * Shared empty instance backed by the immutable List.of().
     */
    public static final ProtoArrayList EMPTY = new ProtoArrayList(List.of());

    public final List<Object> items;

    public ProtoArrayList(List<Object> items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
