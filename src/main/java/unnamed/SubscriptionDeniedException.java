package unnamed;

/** An Edge answered 401 or 403 to the access key. */
public class SubscriptionDeniedException extends CredentialUnavailableException {
    public SubscriptionDeniedException(String message) {
        super(message);
    }
}
