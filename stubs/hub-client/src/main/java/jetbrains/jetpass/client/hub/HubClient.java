/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.hub;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import jetbrains.jetpass.client.HubRequest;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

import org.glassfish.jersey.client.ClientProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client of one Hub, at {@code <baseUrl>/api/rest}. Redirects are not followed: they surface as
 * {@link javax.ws.rs.RedirectionException}s.
 */
public class HubClient {
    public static final Companion Companion = new Companion();

    private final Client client;
    private final String baseUrl;

    private HubClient(@NotNull Client client, @NotNull String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    @NotNull
    public String getBaseUrl() {
        return baseUrl;
    }

    @NotNull
    public BaseAccountsClient getAccountsClient() {
        return getAccountsClient(null, null);
    }

    @NotNull
    public BaseAccountsClient getAccountsClient(@Nullable String clientId, @Nullable String clientSecret) {
        return new BaseAccountsClient(new HubRequest(api(), clientId, clientSecret), clientId, getOAuthClient());
    }

    @NotNull
    public OAuth2Client getOAuthClient() {
        return new OAuth2Client(new HubRequest(api(), null, null));
    }

    private WebTarget api() {
        return client.target(baseUrl).path("api/rest");
    }

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public HubClientBuilder builder(@NotNull ClientBuilder clientBuilder) {
            return new HubClientBuilder(clientBuilder);
        }
    }

    public static final class HubClientBuilder {
        private final ClientBuilder clientBuilder;
        private String baseUrl;

        private HubClientBuilder(@NotNull ClientBuilder clientBuilder) {
            this.clientBuilder = clientBuilder.property(ClientProperties.FOLLOW_REDIRECTS, false);
        }

        @NotNull
        public HubClientBuilder baseUrl(@NotNull String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        @NotNull
        public HubClientBuilder connectTimeout(int millis) {
            clientBuilder.property(ClientProperties.CONNECT_TIMEOUT, millis);
            return this;
        }

        @NotNull
        public HubClientBuilder readTimeout(int millis) {
            clientBuilder.property(ClientProperties.READ_TIMEOUT, millis);
            return this;
        }

        @NotNull
        public HubClient build() {
            return new HubClient(clientBuilder.build(), baseUrl);
        }
    }
}
