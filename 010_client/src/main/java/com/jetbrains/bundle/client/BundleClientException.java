package com.jetbrains.bundle.client;

import com.jetbrains.bundle.client.model.ErrorJSON;

import org.jetbrains.annotations.Nullable;

/**
 * A bundle backend request that failed: the HTTP status and, when the backend answered with one, its {@link ErrorJSON}.
 */
public class BundleClientException extends RuntimeException {
    /**
     * BundleClientImpl creates this exception only for statuses of 400 and above.
     */
    private final int status;
    /**
     * Null when the answer body was not an ErrorJSON with a code.
     */
    @Nullable
    private final ErrorJSON error;

    public BundleClientException(int status, @Nullable ErrorJSON error, String message) {
        super(message);
        this.status = status;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public ErrorJSON getError() {
        return error;
    }
}
