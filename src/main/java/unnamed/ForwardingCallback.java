/*
 * Forwards both callbacks to the TransportContextBuilder executor as CallbackTask objects, so the
 * work runs on that executor. The kind argument is not passed on.
 */
package unnamed;

public final class ForwardingCallback extends EventCallback {
    @Override
    public final void onChanged(int kind, int value) {
        TransportContextBuilder.executor().execute(new CallbackTask(this, value));
    }

    @Override
    public final void onCleared(int kind) {
        TransportContextBuilder.executor().execute(new CallbackTask(2, this));
    }
}
