package unnamed;

/** A surface whose termination and close completers are set under lock. */
public final class oq {
    public final Object lock = new Object();
    public j9 terminationCompleter;
    public j9 closeCompleter;
}
