package unnamed;

import kotlin.coroutines.Continuation;

/** A flow run in a context with a buffer of capacity and an overflow policy. */
public abstract class FlowBase {
    public final FlowContext context;
    public final int capacity;
    public final OverflowPolicy policy;

    protected FlowBase(FlowContext context, int capacity, OverflowPolicy policy) {
        this.context = context;
        this.capacity = capacity;
        this.policy = policy;
    }

    public abstract FlowBase copyWith(FlowContext context, int capacity, OverflowPolicy policy);

    public abstract Object collectInto(FlowSink collector, Continuation continuation);
}
