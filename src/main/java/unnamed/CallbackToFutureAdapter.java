package unnamed;

/** A resolver is handed the completer of a future, stores it, and returns a tag naming it. */
public final class CallbackToFutureAdapter {
    public static class Completer {
    }

    public interface Resolver {
        Object resolve(Completer completer);
    }
}
