package com.jetbrains.bundle.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Listener of a bundle life-cycle phase: notified when the phase has finished, successfully or not.
 */
public interface BundleListener<E> {
    void onSuccess(@NotNull E event);

    /**
     * Gets the same event plus the error that ended the phase.
     */
    void onFailure(@NotNull E event, @NotNull Throwable t);
}
