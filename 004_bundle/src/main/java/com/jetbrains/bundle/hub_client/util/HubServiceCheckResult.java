/*
 * Outcome of checking the bundle service in Hub: a status plus an optional cause. Each status
 * carries fixed exists and canBeUsed flags, and only EXISTS_VERIFIED is usable.
 */
package com.jetbrains.bundle.hub_client.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubServiceCheckResult {
    private Throwable cause;
    @NotNull
    private Status status;

    public enum Status {
        EXISTS_VERIFIED(true, true),
        EXISTS_WRONG_SECRET(true, false),
        EXISTS_NOT_VERIFIED(true, false),
        NOT_EXISTS(false, false),
        /**
         * Null for both flags means unknown. Callers must reject this status before unboxing the
         * flags.
         */
        CANNOT_CHECK(null, null);

        private Boolean exists;
        private Boolean canBeUsed;

        Status(@Nullable Boolean exists, @Nullable Boolean canBeUsed) {
            this.exists = exists;
            this.canBeUsed = canBeUsed;
        }

        @Nullable
        public Boolean exists() {
            return exists;
        }

        @Nullable
        public Boolean canBeUsed() {
            return canBeUsed;
        }
    }

    public HubServiceCheckResult(@NotNull Status status, @Nullable Throwable cause) {
        this.status = status;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @NotNull
    public Status getStatus() {
        return status;
    }

    /**
     * Both accessors delegate to the status, so a result's flags can never disagree with its
     * status.
     */
    @Nullable
    public Boolean exists() {
        return status.exists();
    }

    @Nullable
    public Boolean canBeUsed() {
        return status.canBeUsed();
    }
}
