/*
 * Kotlin-style list and iterable helpers on raw types; the copying ones build a new list or set
 * rather than changing their input, filling it through CollectionUtils.addAll.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class CollectionsKt {
    public static Object first(List list) {
        // Both first and last throw on an empty list rather than returning null.
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static Object last(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(list.size() - 1);
    }

    /** All but the first element. */
    public static List dropFirst(List list) {
        // A list of zero or one element gives a new empty list; [a,b,c] gives [b,c] as a copy, not
        // a view.
        return list.size() <= 1 ? new ArrayList() : new ArrayList(list.subList(1, list.size()));
    }

    public static List take(int count, Iterable elements) {
        ArrayList taken = new ArrayList();
        for (Object element : elements) {
            // The check runs before each add, so a count of 0 or less gives an empty list and
            // elements past count are never iterated.
            if (taken.size() >= count) {
                break;
            }
            taken.add(element);
        }
        return taken;
    }

    public static List toList(Iterable elements) {
        ArrayList list = new ArrayList();
        CollectionUtils.addAll(elements, list);
        return list;
    }

    /**
     * Insertion order is kept here, unlike in toHashSet below.
     */
    public static LinkedHashSet toSet(Iterable elements) {
        LinkedHashSet set = new LinkedHashSet();
        CollectionUtils.addAll(elements, set);
        return set;
    }

    public static HashSet toHashSet(Iterable elements) {
        HashSet set = new HashSet();
        CollectionUtils.addAll(elements, set);
        return set;
    }

    public static List sortedWith(Iterable elements, Comparator comparator) {
        List list = toList(elements);
        // List.sort is stable, so elements the comparator calls equal keep their input order.
        list.sort(comparator);
        return list;
    }

    /** Joins the elements, each through transform when given; a null prefix or postfix is empty. */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, JoinTransform transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        int count = 0;
        for (Object element : elements) {
            // The separator goes only between elements: [1,2,3] with ", " gives "1, 2, 3".
            if (count++ > 0) {
                builder.append(separator);
            }
            // Without a transform, String.valueOf prints a null element as "null".
            builder.append(transform == null ? String.valueOf(element) : transform.invoke(element));
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }
}
