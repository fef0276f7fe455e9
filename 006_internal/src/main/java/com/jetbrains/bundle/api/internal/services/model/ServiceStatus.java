/*
 * Mutable status and description strings with no checks, both null until set.
 */
package com.jetbrains.bundle.api.internal.services.model;

public class ServiceStatus {
    private String myStatus;
    private String myDescription;

    public String getStatus() {
        return myStatus;
    }

    public void setStatus(String status) {
        myStatus = status;
    }

    public String getDescription() {
        return myDescription;
    }

    public void setDescription(String description) {
        myDescription = description;
    }
}
