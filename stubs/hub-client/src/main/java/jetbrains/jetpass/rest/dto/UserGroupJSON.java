/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.rest.dto;

/**
 * A Hub user group.
 */
public class UserGroupJSON extends AuthorityHolderJSON {
}
