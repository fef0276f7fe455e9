/*
 * Wraps the property passed to SettingsClient.update together with a flag for skipping validation;
 * the shorter constructors chain to the full one.
 */
package com.jetbrains.bundle.client.model;

public class UpdatePropertiesRequest {

    private PropertyJSON property;
    private boolean skipValidation;

    /**
     * Defaults to no property, with validation not skipped.
     */
    public UpdatePropertiesRequest() {
        this(null);
    }

    public UpdatePropertiesRequest(PropertyJSON property) {
        this(property, false);
    }

    public UpdatePropertiesRequest(PropertyJSON property, boolean skipValidation) {
        this.property = property;
        this.skipValidation = skipValidation;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    public PropertyJSON getProperty() {
        return property;
    }

    public void setProperty(PropertyJSON property) {
        this.property = property;
    }

}
