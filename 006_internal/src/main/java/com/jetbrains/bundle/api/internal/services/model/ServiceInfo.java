/*
 * Holds a service's name, id, optional home URL and two flags, one marking it as default and one
 * as internal. All fields are plain mutable values with no checks, and a new instance has null
 * strings and false flags.
 */
package com.jetbrains.bundle.api.internal.services.model;

import org.jetbrains.annotations.Nullable;

public class ServiceInfo {
    private String myName;
    private String myId;
    /**
     * Null when the service has no home URL; the getter and setter carry the same annotation.
     */
    @Nullable
    private String myHomeUrl;
    private boolean myDefault;
    private boolean myInternal;

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public String getId() {
        return myId;
    }

    public void setId(String id) {
        myId = id;
    }

    @Nullable
    public String getHomeUrl() {
        return myHomeUrl;
    }

    public void setHomeUrl(@Nullable String homeUrl) {
        myHomeUrl = homeUrl;
    }

    public boolean isDefault() {
        return myDefault;
    }

    public void setDefault(boolean isDefault) {
        myDefault = isDefault;
    }

    public boolean isInternal() {
        return myInternal;
    }

    public void setInternal(boolean internal) {
        myInternal = internal;
    }
}
