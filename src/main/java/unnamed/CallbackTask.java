/*
 * Runs one of two callbacks of an EventCallback, chosen by number: 1 passes the stored value to
 * changeListener, 2 runs clearListener. The first constructor always makes a number 1 task; any
 * number other than 1 or 2 throws only when run.
 */
package unnamed;

/** Merged lambdas, told apart by number: 1 hands a change on, 2 a clear. */
public final class CallbackTask implements Runnable {
    public final int number;
    public final EventCallback callback;
    public final int value;

    public CallbackTask(EventCallback callback, int value) {
        this.number = 1;
        this.callback = callback;
        this.value = value;
    }

    public CallbackTask(int number, EventCallback callback) {
        this.number = number;
        this.callback = callback;
        // With number 1 from this constructor, the value passed on is 0.
        this.value = 0;
    }

    @Override
    public void run() {
        switch (number) {
            case 1:
                callback.changeListener.accept(value);
                return;
            case 2:
                callback.clearListener.run();
                return;
            default:
                throw new IllegalStateException("CallbackTask " + number);
        }
    }
}
