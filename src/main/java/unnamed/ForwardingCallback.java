package unnamed;

public final class ForwardingCallback extends EventCallback {
    @Override
    public final void onChanged(int i, int i2) {
        TransportContextBuilder.executor().execute(new CallbackTask(this, i2));
    }

    @Override
    public final void onCleared(int i) {
        TransportContextBuilder.executor().execute(new CallbackTask(2, this));
    }
}
