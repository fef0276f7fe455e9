/*
 * Lists migration steps, each with a string value that fromValue looks up and an order number used
 * only for comparisons. Common-flow steps climb from 1 to 60, and every failure state starts at
 * 10000, so any failure compares greater than any common step.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

import org.jetbrains.annotations.NotNull;

public enum MigrationStatusEnum {

    /**
     * Common flow
     **/
    STARTING("starting", 1),
    SWITCH_TO_READ_ONLY_MODE("switchToReadOnly", 10),
    BACKUP("backup", 20),
    UPLOAD("upload", 30),
    IMPORT_DONE("done", 40),
    APPLY_EXTERNAL_HUB("applyExternalHub", 50),
    APPLIED("applied", 60),

    /**
     * Flow for the failed status
     **/
    SWITCH_TO_READ_ONLY_MODE_FAILED("switchToReadOnly-failed", 10000),
    BACKUP_FAILED("backup-failed", 10001),
    UPLOAD_FAILED("upload-failed", 10002),
    APPLY_EXTERNAL_HUB_FAILED("applyExternalHub-failed", 10003),
    OOM_FAILED("out-of-memory-failed", 10004);

    private final String value;
    private final int order;

    MigrationStatusEnum(String value, int order) {
        this.value = value;
        this.order = order;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares order numbers. BACKUP (20) is greater than SWITCH_TO_READ_ONLY_MODE (10), and
     * UPLOAD_FAILED (10002) is greater than APPLIED (60).
     */
    public boolean isGreaterThan(@NotNull MigrationStatusEnum status) {
        return this.order > status.order;
    }

    public boolean isLesserThan(@NotNull MigrationStatusEnum status) {
        return this.order < status.order;
    }


    /**
     * Matches on the string value, not the enum name, and is case-sensitive. "backup-failed" gives
     * BACKUP_FAILED while "BACKUP" throws, and null yields null.
     */
    public static MigrationStatusEnum fromValue(String value) {
        if (value == null) {
            return null;
        }

        for (MigrationStatusEnum status: values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException(String.format("unknown migration status %s", value));
    }
}
