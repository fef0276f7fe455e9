/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.oauth2;

import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.ProcessingException;

import jetbrains.jetpass.client.HubRequest;

import org.jetbrains.annotations.NotNull;

/**
 * OAuth 2 side of the Hub client.
 */
public class OAuth2Client {
    private final HubRequest request;

    public OAuth2Client(@NotNull HubRequest request) {
        this.request = request;
    }

    /**
     * @return the id of Hub's own service, its OAuth scope ({@code GET oauth2/scope}, answer {@code {"scope": id}})
     */
    @NotNull
    public String getHubScope() {
        JsonNode answer = request.get("oauth2/scope", null, JsonNode.class);
        if (answer == null || !answer.path("scope").isTextual()) {
            throw new ProcessingException(HubRequest.UNKNOWN_TARGET_RESPONSE + ": no Hub scope in " + answer);
        }
        return answer.get("scope").asText();
    }
}
