/*
 * Read-only view of a migration status: step, progress and message.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

public interface MigrationStatusInterface {
    MigrationStatusEnum getStatus();

    Integer getProgress();

    String getMessage();
}
