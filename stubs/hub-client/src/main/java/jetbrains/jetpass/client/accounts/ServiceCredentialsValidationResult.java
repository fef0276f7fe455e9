/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of checking a Hub URL and a service's credentials, transport failures included.
 */
public class ServiceCredentialsValidationResult {
    private final Status status;
    private final String message;
    private final Throwable cause;

    ServiceCredentialsValidationResult(@NotNull Status status, @Nullable String message, @Nullable Throwable cause) {
        this.status = status;
        this.message = message != null ? message : status.getMessage();
        this.cause = cause;
    }

    @NotNull
    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    public enum Status {
        OK("Service credentials are valid"),
        SERVICE_CREDENTIALS_UNDEFINED("Hub is available, service credentials are not given"),
        SERVICE_NOT_REGISTERED("Service is not registered in Hub"),
        SERVICE_WRONG_SECRET("Service secret does not match"),
        SERVICE_NOT_VERIFIED("Service is not trusted by Hub"),
        WRONG_URL("URL does not point to Hub"),
        CANT_CONNECT("Cannot connect to Hub"),
        UNKNOWN_HOST("Unknown Hub host"),
        TIMEOUT("Connection to Hub timed out"),
        OTHER("Unexpected error");

        private final String message;

        Status(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
