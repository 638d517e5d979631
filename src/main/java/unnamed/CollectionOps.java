/*
 * List helpers that mostly hand off to CollectionsKt and CollectionUtils, adding argument checks
 * and one shared random source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.Function;

/** List operations in the manner of the Kotlin standard library. */
public abstract class CollectionOps {
    private static final Random random = new Random();

    public static List map(Iterable elements, Function transform) {
        // The size is only a capacity hint; the result holds one transformed element per input.
        List result = new ArrayList(IterableUtils.collectionSizeOrDefault(elements));
        for (Object element : elements) result.add(transform.apply(element));
        return result;
    }

    public static List toList(Iterable elements) {
        return CollectionsKt.toList(elements);
    }

    /** The elements without repeats, first occurrences in order. */
    public static Iterable distinct(Iterable elements) {
        return CollectionsKt.toSet(elements);
    }

    public static List plus(Iterable first, Iterable second) {
        // A fresh copy of first is extended, so neither input changes; [1,2] plus [2] gives
        // [1,2,2].
        List result = toList(first);
        CollectionUtils.addAll(second, result);
        return result;
    }

    public static Object random(List elements) {
        // An empty list throws here instead of reaching nextInt(0).
        if (elements.isEmpty()) throw new NoSuchElementException("Collection is empty.");
        return elements.get(random.nextInt(elements.size()));
    }

    public static List take(int n, Iterable elements) {
        // A negative n goes to EdgeLog.argumentError; with n 0 the result is empty.
        if (n < 0) EdgeLog.argumentError("Requested element count " + n + " is less than zero.");
        return CollectionsKt.take(n, elements);
    }
}
