/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A field of a Hub entity, optionally with sub-fields; {@link #toString()} gives its {@code fields} syntax.
 */
public class Partial {
    private final String rendered;

    protected Partial(String name, Partial... subFields) {
        rendered = subFields.length == 0 ? name
                : name + Arrays.stream(subFields).map(Partial::toString).collect(Collectors.joining(",", "(", ")"));
    }

    @Override
    public String toString() {
        return rendered;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && rendered.equals(((Partial) o).rendered);
    }

    @Override
    public int hashCode() {
        return rendered.hashCode();
    }

    public static final class Service extends Partial {
        public static final Service ID = new Service("id");
        public static final Service NAME = new Service("name");
        public static final Service HOME_URL = new Service("homeUrl");
        public static final Service REDIRECT_URIS = new Service("redirectUris");
        public static final Service APPLICATION_NAME = new Service("applicationName");
        public static final Service VENDOR = new Service("vendor");
        public static final Service VERSION = new Service("version");
        public static final Service TRUSTED = new Service("trusted");

        private Service(String name, Partial... subFields) {
            super(name, subFields);
        }

        public static Service LICENSE_SETTINGS(License... subFields) {
            return new Service("licenseSettings", subFields);
        }

        public static Service HEADER_VISIBLE_GROUPS(UserGroup... subFields) {
            return new Service("viewers", subFields);
        }
    }

    public static final class License extends Partial {
        public static final License LICENSE_KEY = new License("licenseKey");
        public static final License LICENSE_NAME = new License("licenseName");

        private License(String name) {
            super(name);
        }
    }

    public static final class UserGroup extends Partial {
        public static final UserGroup ID = new UserGroup("id");

        private UserGroup(String name) {
            super(name);
        }
    }
}
