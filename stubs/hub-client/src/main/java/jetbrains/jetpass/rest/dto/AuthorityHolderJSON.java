/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.rest.dto;

/**
 * A Hub principal (user or group) with an id. Mapped to JSON by its fields.
 */
public class AuthorityHolderJSON {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
