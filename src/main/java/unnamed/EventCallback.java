package unnamed;

import java.util.function.IntConsumer;

/** Change and clear events; the listeners get them on the transport executor. */
public abstract class EventCallback {
    public volatile IntConsumer changeListener = value -> {};
    public volatile Runnable clearListener = () -> {};

    public abstract void onChanged(int kind, int value);

    public abstract void onCleared(int kind);
}
