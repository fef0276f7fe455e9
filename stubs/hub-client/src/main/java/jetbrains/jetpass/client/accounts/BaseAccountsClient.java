/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.RedirectionException;
import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.HubRequest;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult.Status;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.resource.ErrorHelper;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Hub accounts API for one set of service credentials (none = anonymous).
 */
public class BaseAccountsClient {
    /** Hub error codes of a rejected service id / secret (the {@code error} field of the 401 answer). */
    private static final String UNKNOWN_SERVICE_ERROR = "unknown_service";
    private static final String WRONG_SECRET_ERROR = "wrong_secret";

    private final HubRequest request;
    @Nullable
    private final String clientId;
    private final OAuth2Client oauthClient;

    public BaseAccountsClient(@NotNull HubRequest request, @Nullable String clientId, @NotNull OAuth2Client oauthClient) {
        this.request = request;
        this.clientId = clientId;
        this.oauthClient = oauthClient;
    }

    /**
     * Checks that the URL is a Hub and, when credentials are given, that they belong to a trusted service.
     * Never throws: every failure becomes a status, with the exception as cause.
     */
    @NotNull
    public ServiceCredentialsValidationResult checkServiceCredentials() {
        try {
            if (clientId == null) {
                oauthClient.getHubScope();
                return new ServiceCredentialsValidationResult(Status.SERVICE_CREDENTIALS_UNDEFINED, null, null);
            }
            ServiceJSON service = getServiceClient().getService(clientId, new FieldPartial<>(Partial.Service.ID, Partial.Service.TRUSTED));
            Status status = Boolean.TRUE.equals(service.isTrusted()) ? Status.OK : Status.SERVICE_NOT_VERIFIED;
            return new ServiceCredentialsValidationResult(status, null, null);
        } catch (NotAuthorizedException e) {
            String error = ErrorHelper.INSTANCE.readError(e).getError();
            if (UNKNOWN_SERVICE_ERROR.equals(error)) {
                return new ServiceCredentialsValidationResult(Status.SERVICE_NOT_REGISTERED, null, e);
            } else if (WRONG_SECRET_ERROR.equals(error)) {
                return new ServiceCredentialsValidationResult(Status.SERVICE_WRONG_SECRET, null, e);
            }
            return new ServiceCredentialsValidationResult(Status.WRONG_URL, HubRequest.UNKNOWN_TARGET_RESPONSE + ": HTTP 401", e);
        } catch (RedirectionException e) {
            return new ServiceCredentialsValidationResult(Status.WRONG_URL, "Redirect to " + e.getLocation(), e);
        } catch (WebApplicationException e) {
            return new ServiceCredentialsValidationResult(Status.WRONG_URL,
                    HubRequest.UNKNOWN_TARGET_RESPONSE + ": HTTP " + e.getResponse().getStatus(), e);
        } catch (ProcessingException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof UnknownHostException) {
                    return new ServiceCredentialsValidationResult(Status.UNKNOWN_HOST, t.getMessage(), t);
                } else if (t instanceof SocketTimeoutException) {
                    return new ServiceCredentialsValidationResult(Status.TIMEOUT, t.getMessage(), t);
                } else if (t instanceof IOException && !(t instanceof JsonProcessingException)) {
                    return new ServiceCredentialsValidationResult(Status.CANT_CONNECT, t.getMessage(), t);
                }
            }
            return new ServiceCredentialsValidationResult(Status.WRONG_URL, e.getMessage(), e);
        } catch (RuntimeException e) {
            return new ServiceCredentialsValidationResult(Status.OTHER, e.getMessage(), e);
        }
    }

    @NotNull
    public ServiceClient getServiceClient() {
        return new ServiceClient(request);
    }

    @NotNull
    public UserClient getUserClient() {
        return new UserClient(request);
    }

    @NotNull
    public UserGroupClient getUserGroupClient() {
        return new UserGroupClient(request);
    }
}
