/*
 * Read-only query contract for service listings, single and batched service statuses, startup
 * progress and overall product state. Implementations are obtained through
 * ServicesInformationHelper.
 */
package com.jetbrains.bundle.api.internal.services;

import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ServicesInformationProvider {

    List<ServiceInfo> getAllServices();

    /**
     * Of these queries, only this one declares a non-null result.
     */
    @NotNull
    ServiceStatus getServiceStatus(String serviceName);

    Map<String, ServiceStatus> getStatuses(Collection<String> serviceNames);

    boolean isBundleStarting();

    ProductState getProductState();

}
