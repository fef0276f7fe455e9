/*
 * Immutable event that pairs the bundle state with the descriptor of the service whose start was
 * just attempted, so a listener can tell which service the outcome refers to. Both values are
 * fixed at construction.
 */
package com.jetbrains.bundle.listener.event;

import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Raised after each attempt to start a service.
 */
public class ServiceStartedEvent {
    @NotNull
    private final BundleState myBundleState;
    @NotNull
    private final ServiceDescriptor myServiceDescriptor;

    public ServiceStartedEvent(@NotNull BundleState bundleState, @NotNull ServiceDescriptor serviceDescriptor) {
        myBundleState = bundleState;
        myServiceDescriptor = serviceDescriptor;
    }

    @NotNull
    public BundleState getBundleState() {
        return myBundleState;
    }

    @NotNull
    public ServiceDescriptor getServiceDescriptor() {
        return myServiceDescriptor;
    }
}
