/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.HubRequest;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hub users: {@code users/guest}, {@code users/<id>}.
 */
public class UserClient {
    private final HubRequest request;

    UserClient(@NotNull HubRequest request) {
        this.request = request;
    }

    public UserJSON guest(@Nullable FieldPartial<?> fields) {
        return request.get("users/guest", fields, UserJSON.class);
    }

    /** Changes the fields that are set in {@code user}. */
    public void updateUser(@NotNull String id, @NotNull UserJSON user) {
        request.post("users/" + id, user, null, UserJSON.class);
    }
}
