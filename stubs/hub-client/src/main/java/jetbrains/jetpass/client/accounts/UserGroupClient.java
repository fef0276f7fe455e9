/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.HubRequest;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hub user groups: {@code usergroups/root}.
 */
public class UserGroupClient {
    private final HubRequest request;

    UserGroupClient(@NotNull HubRequest request) {
        this.request = request;
    }

    /** The group of all users. */
    public UserGroupJSON root(@Nullable FieldPartial<Partial.UserGroup> fields) {
        return request.get("usergroups/root", fields, UserGroupJSON.class);
    }
}
