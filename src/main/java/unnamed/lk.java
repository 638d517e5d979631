package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class lk {
    /** contains(element) */
    public static boolean k(Iterable elements, Object element) {
        for (Object item : elements) {
            if (da0.a(item, element)) return true;
        }
        return false;
    }

    /** drop(1): all but the first element */
    public static List l(List elements) {
        return new ArrayList(elements.subList(Math.min(1, elements.size()), elements.size()));
    }

    /** firstOrNull() */
    public static <T> T o(List<T> elements) {
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** plus(): the first collection's elements, then the second's */
    public static <T> List<T> v(Collection<? extends T> first, Iterable<? extends T> second) {
        List<T> result = new ArrayList<>(first);
        for (T element : second) result.add(element);
        return result;
    }
}
