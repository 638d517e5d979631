package unnamed;

/** Reloads its data through loader when refreshed. */
public class Refresher {
    public Runnable loader;

    public void refresh() {
        loader.run();
    }
}
