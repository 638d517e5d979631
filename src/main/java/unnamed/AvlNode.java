/*
 * Node of an AVL tree map that is also a Map.Entry. Besides the parent, left and right tree links,
 * each node sits in a circular doubly linked list through next and prev. The one-argument
 * constructor makes a node that is a list of itself. The five-argument constructor splices a new
 * node into that list between the given neighbours.
 */
package unnamed;

import java.util.Map;

public final class AvlNode implements Map.Entry {
    public AvlNode left;
    public AvlNode next;
    public AvlNode parent;
    public AvlNode prev;
    public AvlNode right;
    public final boolean isHeader;
    public final Object key;
    /**
     * Height of the subtree rooted here; a new node is a leaf, so it starts at 1.
     */
    public int height;
    public Object value;

    public AvlNode(boolean header, AvlNode parent, Object key, AvlNode next, AvlNode prev) {
        this.isHeader = header;
        this.parent = parent;
        this.key = key;
        this.height = 1;
        this.next = next;
        this.prev = prev;
        // Splices this node between prev and next. Inserting into a lone header with the header as
        // both neighbours gives header <-> node <-> header.
        prev.next = this;
        next.prev = this;
    }

    public AvlNode(boolean header) {
        this.key = null;
        this.isHeader = header;
        // Linking to itself in both directions makes an empty circular list, where next and prev
        // both point back to this node.
        this.prev = this;
        this.next = this;
    }

    public final boolean equals(final Object o) {
        if (o instanceof Map.Entry) {
            final Map.Entry entry = (Map.Entry)o;
            Object getKey = this.key;
            if (getKey == null) {
                if (entry.getKey() == null) {
                    Object getValue = this.value;
                    if (getValue == null) {
                        if (entry.getValue() == null) {
                            return true;
                        }
                    } else if (getValue.equals(entry.getValue())) {
                        return true;
                    }
                }
            } else if (getKey.equals(entry.getKey())) {
                Object getValue = this.value;
                if (getValue == null) {
                    if (entry.getValue() == null) {
                        return true;
                    }
                } else if (getValue.equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Object getKey() {
        return this.key;
    }

    public final Object getValue() {
        return this.value;
    }

    /**
     * Key hash XOR value hash, counting null as 0, which keeps hashCode consistent with equals and
     * the Map.Entry contract.
     */
    public final int hashCode() {
        Object getKey = this.key;
        int hashCode;
        if (getKey == null) {
            hashCode = 0;
        } else {
            hashCode = getKey.hashCode();
        }
        Object getValue = this.value;
        int hashCode2;
        if (getValue == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = getValue.hashCode();
        }
        return hashCode ^ hashCode2;
    }

    public final Object setValue(final Object o) {
        // Null values are refused for ordinary nodes and reported through NullErrors.report; only
        // a node flagged as header may hold null.
        if (o == null && !this.isHeader) {
            NullErrors.report("value == null");
            return null;
        }
        Object value = this.value;
        this.value = o;
        return value;
    }

    public final String toString() {
        return this.key + "=" + this.value;
    }
}
