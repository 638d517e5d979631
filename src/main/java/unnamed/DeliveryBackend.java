package unnamed;

/** A backend that delivers events, made for one creation context. */
public class DeliveryBackend {
    public final BackendCreationContext context;

    public DeliveryBackend(BackendCreationContext context) {
        this.context = context;
    }
}
