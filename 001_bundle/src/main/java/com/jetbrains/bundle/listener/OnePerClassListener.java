package com.jetbrains.bundle.listener;

/**
 * Listeners of the same class are equal, so a listener list keeps at most one listener of each class.
 */
public abstract class OnePerClassListener<E> implements BundleListener<E> {
    @Override
    public boolean equals(Object o) {
        // Any two instances of one class are equal, whatever their state.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // Depends on the class only, to match equals.
        return getClass().hashCode();
    }
}
