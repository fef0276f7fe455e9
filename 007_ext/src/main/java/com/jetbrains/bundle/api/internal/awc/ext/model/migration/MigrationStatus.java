/*
 * Holds a migration's state, progress and message, and can copy itself. clone relies on
 * Object.clone, which copies the three field references; since enum, Integer and String values are
 * immutable, the copy can be changed without affecting the original.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

public class MigrationStatus implements MigrationStatusInterface, Cloneable {
    private MigrationStatusEnum status;
    /**
     * A boxed Integer, so progress can be null when it was never set.
     */
    private Integer progress;
    private String message;

    @Override
    public MigrationStatus clone() {
        try {
            return (MigrationStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached in practice because the class implements Cloneable; the checked
            // exception is turned into an unchecked one so callers need no catch.
            throw new IllegalStateException("Can not clone migration status object");
        }
    }

    @Override
    public MigrationStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MigrationStatusEnum status) {
        this.status = status;
    }

    @Override
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
