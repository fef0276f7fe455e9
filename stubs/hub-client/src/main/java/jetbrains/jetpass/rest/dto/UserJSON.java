/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.rest.dto;

/**
 * A Hub user.
 */
public class UserJSON extends AuthorityHolderJSON {
    private Boolean banned;

    public Boolean isBanned() {
        return banned;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }
}
