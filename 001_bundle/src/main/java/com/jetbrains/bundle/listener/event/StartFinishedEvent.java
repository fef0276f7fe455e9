/*
 * Immutable event that carries the bundle state at the end of the start phase to listeners; the
 * state is set once in the constructor and only read afterwards.
 */
package com.jetbrains.bundle.listener.event;

import com.jetbrains.bundle.BundleState;

import org.jetbrains.annotations.NotNull;

/**
 * Raised when the bundle start has finished.
 */
public class StartFinishedEvent {
    @NotNull
    private final BundleState myBundleState;

    public StartFinishedEvent(@NotNull BundleState bundleState) {
        myBundleState = bundleState;
    }

    @NotNull
    public BundleState getBundleState() {
        return myBundleState;
    }
}
