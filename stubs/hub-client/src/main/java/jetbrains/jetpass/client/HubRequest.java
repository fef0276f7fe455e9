/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON calls to the Hub REST API ({@code <hub>/api/rest/...}), authenticated with HTTP Basic (service id and secret)
 * when credentials are given. HTTP errors surface as {@link javax.ws.rs.WebApplicationException}s, transport failures
 * and unreadable answers as {@link ProcessingException}s.
 */
public final class HubRequest {
    public static final String UNKNOWN_TARGET_RESPONSE = "Unknown target response";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final WebTarget api;
    @Nullable
    private final String authorization;

    public HubRequest(@NotNull WebTarget api, @Nullable String clientId, @Nullable String clientSecret) {
        this.api = api;
        authorization = clientId == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    }

    public <T> T get(@NotNull String path, @Nullable FieldPartial<?> fields, @NotNull Class<T> type) {
        return read(request(path, fields).get(String.class), type);
    }

    public <T> T post(@NotNull String path, @NotNull Object body, @Nullable FieldPartial<?> fields, @NotNull Class<T> type) {
        try {
            return read(request(path, fields).post(Entity.json(MAPPER.writeValueAsString(body)), String.class), type);
        } catch (JsonProcessingException e) {
            throw new ProcessingException(e);
        }
    }

    public void delete(@NotNull String path) {
        request(path, null).delete(String.class);
    }

    public static <T> T read(@NotNull String json, @NotNull Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            String start = json.length() > 100 ? json.substring(0, 100) + "..." : json;
            throw new ProcessingException(UNKNOWN_TARGET_RESPONSE + ": " + start, e);
        }
    }

    private Invocation.Builder request(@NotNull String path, @Nullable FieldPartial<?> fields) {
        WebTarget target = api.path(path);
        if (fields != null) {
            target = target.queryParam("fields", fields.toString());
        }
        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);
        return authorization == null ? builder : builder.header("Authorization", authorization);
    }
}
