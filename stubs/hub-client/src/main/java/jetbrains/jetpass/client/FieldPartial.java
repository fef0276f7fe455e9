/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Fields selector of a Hub REST call, rendered as the {@code fields} query parameter,
 * e.g. {@code id,trusted,licenseSettings(licenseKey,licenseName)}.
 */
public class FieldPartial<T> {
    private final List<T> fields;

    @SafeVarargs
    public FieldPartial(T... fields) {
        this(Arrays.asList(fields));
    }

    public FieldPartial(Collection<T> fields) {
        this.fields = new ArrayList<>(fields);
    }

    @Override
    public String toString() {
        return fields.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
