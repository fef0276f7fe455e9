/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.HubRequest;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hub services: {@code services}, {@code services/<id>}.
 */
public class ServiceClient {
    private final HubRequest request;

    ServiceClient(@NotNull HubRequest request) {
        this.request = request;
    }

    public ServiceJSON createService(@NotNull ServiceJSON service, @Nullable FieldPartial<Partial.Service> fields) {
        return request.post("services", service, fields, ServiceJSON.class);
    }

    /**
     * @throws javax.ws.rs.NotFoundException if there is no such service
     */
    public ServiceJSON getService(@NotNull String id, @Nullable FieldPartial<Partial.Service> fields) {
        return request.get("services/" + id, fields, ServiceJSON.class);
    }

    /** Changes the fields that are set in {@code service}. */
    public void updateService(@NotNull String id, @NotNull ServiceJSON service) {
        request.post("services/" + id, service, null, ServiceJSON.class);
    }

    public void deleteService(@NotNull String id) {
        request.delete("services/" + id);
    }
}
