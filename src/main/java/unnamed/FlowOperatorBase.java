package unnamed;

/** A flow that transforms the upstream flow. */
public abstract class FlowOperatorBase extends FlowBase {
    public final FlowSource flow;

    protected FlowOperatorBase(int capacity, OverflowPolicy policy, FlowContext context, FlowSource flow) {
        super(context, capacity, policy);
        this.flow = flow;
    }

    public abstract FlowSource upstream();
}
