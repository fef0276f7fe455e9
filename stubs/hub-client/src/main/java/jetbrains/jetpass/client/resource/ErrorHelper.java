/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.HubRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the JSON error body of a failed Hub REST call.
 */
public final class ErrorHelper {
    public static final ErrorHelper INSTANCE = new ErrorHelper();

    private ErrorHelper() {
    }

    @NotNull
    public ErrorJSON readError(@NotNull WebApplicationException e) {
        try {
            ErrorJSON error = HubRequest.read(e.getResponse().readEntity(String.class), ErrorJSON.class);
            if (error != null) {
                return error;
            }
        } catch (RuntimeException ignored) {
            // not a Hub error body
        }
        ErrorJSON error = new ErrorJSON();
        error.description = e.getMessage();
        return error;
    }

    /**
     * Hub error body: {@code {"error": code, "error_description": text, "error_developer_message": text}}.
     */
    public static class ErrorJSON {
        @JsonProperty("error")
        private String error;
        @JsonProperty("error_description")
        private String description;
        @JsonProperty("error_developer_message")
        private String developerMessage;

        public String getError() {
            return error;
        }

        public String getMessage() {
            return description;
        }

        public String getDeveloperMessage() {
            return developerMessage;
        }
    }
}
