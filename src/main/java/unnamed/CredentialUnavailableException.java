package unnamed;

import java.io.IOException;

/** The access credential was refused or is missing. */
public class CredentialUnavailableException extends IOException {
    public CredentialUnavailableException(String message) {
        super(message);
    }
}
