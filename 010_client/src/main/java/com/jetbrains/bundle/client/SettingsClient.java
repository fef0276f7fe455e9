package com.jetbrains.bundle.client;

import com.jetbrains.bundle.client.model.PropertyJSON;
import com.jetbrains.bundle.client.model.UpdatePropertiesRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each call handles one property. The acting user may be null, but the request, property and name
 * must not be.
 */
public interface SettingsClient {

    /**
     * Updates single property.
     * @param request request to update
     * @param updatedBy user that updates properties, can be null
     */
    void update(@NotNull UpdatePropertiesRequest request, @Nullable String updatedBy);

    /**
     * Validates single property.
     * @param property property to validate
     * @param validatedBy user that initiated this validation, can be null
     */
    void validate(@NotNull PropertyJSON property, @Nullable String validatedBy);

    /**
     * Gets single property by name.
     * @param name property name to get
     */
    PropertyJSON get(@NotNull String name);
}
