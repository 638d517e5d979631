package unnamed;

/** A surface whose termination and close completers are set under lock. */
public final class DeferrableSurface {
    public final Object lock = new Object();
    public CallbackToFutureAdapter.Completer terminationCompleter;
    public CallbackToFutureAdapter.Completer closeCompleter;
}
