/*
 * Flow operator that collects its upstream source straight into the given sink. copyWith builds a
 * new instance with another context, capacity and overflow policy over the same upstream, which
 * upstream exposes.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SuspendingTransformImpl extends FlowOperatorBase {
    @Override
    public final FlowBase copyWith(final FlowContext context, final int capacity, final OverflowPolicy policy) {
        return new SuspendingTransformImpl(capacity, policy, context, this.flow);
    }

    @Override
    public final FlowSource upstream() {
        return this.flow;
    }

    @Override
    public final Object collectInto(final FlowSink collector, final Continuation continuation) {
        final Object result = this.flow.collect(collector, continuation);
        // The suspension marker must be returned unchanged so the caller's coroutine can resume
        // later. Any completed result is replaced by Unit.
        if (result == SuspendMarkers.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public SuspendingTransformImpl(final int capacity, final OverflowPolicy policy, final FlowContext context, final FlowSource source) {
        super(capacity, policy, context, source);
    }
}
