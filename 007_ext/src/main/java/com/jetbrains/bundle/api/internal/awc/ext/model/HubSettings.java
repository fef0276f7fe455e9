/*
 * Holds hub connection settings, all set once through the constructor and read through getters.
 * These are a public and an internal URL, a service id and secret, flags for internal, running,
 * internal-hub-exists and relink-allowed states, and a map of hub services with secrets.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model;

import java.util.Collections;
import java.util.Map;

public class HubSettings {

    private final String url;
    private final String internalUrl;
    private final String serviceId;
    private final String serviceSecret;
    private final boolean isInternal;
    private final boolean isRunning;
    private final boolean isInternalHubExists;
    private final boolean isRelinkToExternalHubAllowed;
    private final Map<String, String> myHubServicesWithSecrets;

    public HubSettings(String url, String internalUrl, String serviceId, String serviceSecret, boolean isInternal, boolean isRunning,
                       boolean isInternalHubExists, boolean isRelinkToExternalHubAllowed, Map<String, String> hubServicesWithSecrets) {
        this.url = url;
        this.internalUrl = internalUrl;
        this.serviceId = serviceId;
        this.serviceSecret = serviceSecret;
        this.isInternal = isInternal;
        this.isRunning = isRunning;
        this.isInternalHubExists = isInternalHubExists;
        this.isRelinkToExternalHubAllowed = isRelinkToExternalHubAllowed;
        this.myHubServicesWithSecrets = hubServicesWithSecrets;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Falls back to the public URL when no internal URL was given. It returns null only if both
     * are null, for example when the hub was built with url null and internalUrl null.
     */
    public String getInternalUrl() {
        if (this.internalUrl == null) {
            return this.getUrl();
        }
        return this.internalUrl;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getServiceSecret() {
        return this.serviceSecret;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isInternalHubExists() {
        return isInternalHubExists;
    }

    public boolean isRelinkToExternalHubAllowed() {
        return isRelinkToExternalHubAllowed;
    }

    /**
     * Returns a read-only view over the map passed to the constructor, not a copy. Later changes
     * to that map show through the view, and a null map makes this call throw
     * NullPointerException.
     */
    public Map<String, String> getHubServicesWithSecrets() {
        return Collections.unmodifiableMap(myHubServicesWithSecrets);
    }

}
