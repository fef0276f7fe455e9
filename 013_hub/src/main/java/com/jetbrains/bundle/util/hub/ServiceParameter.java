package com.jetbrains.bundle.util.hub;

import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.ServiceJSON;

/**
 * One attribute of a Hub service: how to read it from and write it to a {@link ServiceJSON}, how to store it as a raw
 * string, and how to compare raw values.
 *
 * @param <T> the value type
 */
public interface ServiceParameter<T> {
    /** @return the name under which the raw value is stored */
    String getName();

    /** @return whether the configured value replaces a value changed in Hub */
    boolean alwaysOverwriteHubValue();

    /**
     * Turns a typed value into the raw string form under which it is stored.
     */
    String toRawValue(T value);

    /**
     * Rebuilds the typed value from its raw form.
     */
    T restore(String rawValue);

    /**
     * Equality of raw values as this parameter defines it, which may be looser than string
     * equality.
     */
    boolean areEqualRawValues(String first, String second);

    /**
     * Writes the raw value into the Hub field given by getPartial.
     */
    void setValueToServiceJson(ServiceJSON serviceJSON, String rawValue);

    /**
     * Reads the raw value back; it need not equal the string that was set.
     */
    String getValueFromServiceJson(ServiceJSON serviceJSON);

    /** @return the Hub field that holds the value */
    Partial.Service getPartial();
}
