/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.contract;

/**
 * A bundled service's folder does not follow the layout the bundle expects.
 */
public class BundleContractViolationException extends Exception {
    public BundleContractViolationException(String message) {
        super(message);
    }
}
