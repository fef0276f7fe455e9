/*
 * Carries an error's code, message and parameter map, as built by ErrorJSONCreator.
 */
package com.jetbrains.bundle.client.model;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ErrorJSON {
    private String code;
    private String errorMessage;
    private Map<String, String> parameters;

    /**
     * Leaves every field null, and there are no setters.
     */
    public ErrorJSON() {
    }

    /**
     * Parameters default to an empty immutable map.
     */
    public ErrorJSON( String code,  String errorMessage) {
        this(code, errorMessage, Collections.<String, String>emptyMap());
    }

    /**
     * Copies field references, so the copy shares the source's parameters map.
     */
    public ErrorJSON(ErrorJSON errorInfo) {
        this(errorInfo.getCode(), errorInfo.getErrorMessage(), errorInfo.getParameters());
    }

    public ErrorJSON( @NotNull String code, @NotNull String errorMessage, @NotNull Map<String, String> parameters) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.parameters = parameters;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
