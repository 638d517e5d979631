package unnamed;

import kotlin.coroutines.Continuation;

/** A cold flow: collect returns COROUTINE_SUSPENDED when it suspends. */
public interface FlowSource {
    Object collect(FlowSink collector, Continuation continuation);
}
