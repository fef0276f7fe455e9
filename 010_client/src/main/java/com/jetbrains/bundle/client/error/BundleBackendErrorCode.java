/*
 * Lists backend error codes, each with a message template whose ${name} placeholders are collected
 * once at construction. getFormattedMessage fills a template from a map that must hold exactly
 * those names. The toError overloads hand the constant and a map to a creator, by default the
 * shared ErrorJSONCreator, which builds an ErrorJSON from the code, the formatted message and the
 * map. Code strings are the constant names, so checkErrorType and checkErrorCode compare against
 * name().
 */
package com.jetbrains.bundle.client.error;

import com.jetbrains.bundle.client.model.ErrorJSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BundleBackendErrorCode implements ErrorCode{
    BASE_URL_SHOULD_NOT_CONTAIN_QUERY_PARAMETERS("Base URL should not contain query parameters"),
    MALFORMED_URL("URL is malformed"),
    BASE_URL_CONTEXT_DOES_NOT_MATCH("Current base context is ${currentContext}, it could not be changed to ${newContext} without product restart."),
    INVALID_PATH("Invalid path: ${path}"),
    UNKNOWN_PROPERTY("Property ${property} is not found among updatable bundle properties"),
    UNCHANGEABLE_AT_RUNTIME_PROPERTY("Property ${property} exists, but its update at runtime is not supported"),
    UNEXPECTED("Unexpected error occurred: ${reason}"),
    INVALID_BUNDLE_BACKEND_TOKEN("Invalid bundle backend token"),
    BUNDLE_BACKEND_TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS("Too many failed authentication attempts was performed"),

    SKIPPING_VALIDATION_IS_NOT_ALLOWED("Skipping validation of property ${property} is not allowed on update");

    /**
     * Captures the text between ${ and }; as an instance field it is initialised before the
     * constructor body runs, so extractParamNames can already use it.
     */
    private final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");
    private static ErrorJSONCreator errorJSONCreator = new ErrorJSONCreator();
    private String descriptionTemplate;
    private final String[] paramNames;
    private Logger LOG = LoggerFactory.getLogger(getClass());

    BundleBackendErrorCode(@NotNull final String descriptionTemplate) {
        this.descriptionTemplate = descriptionTemplate;
        this.paramNames = extractParamNames(descriptionTemplate);
    }

    /**
     * Extracts names of substituted values from description template
     */
    private String[] extractParamNames(@NotNull final String descriptionTemplate) {
        // A set, so a placeholder used twice in one template is counted once; the order of the
        // resulting array is unspecified.
        Set<String> names = new HashSet<String>();
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(descriptionTemplate);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names.toArray(new String[names.size()]);
    }

    @Override
    public String getCode() {
        return this.name();
    }

    /**
     * Returns false for a null code instead of throwing.
     */
    public boolean checkErrorType(String code) {
        return code != null && name().equals(code);
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    /**
     * Also false for null, since equals(null) is false.
     */
    public boolean checkErrorCode(String errorCode) {
        return this.name().equals(errorCode);
    }

    @Override
    @NotNull
    public String getFormattedMessage(@NotNull final Map<String, String> parameters) {
        try {
            // The map must have exactly as many entries as distinct placeholders: UNEXPECTED
            // expects 1, BASE_URL_CONTEXT_DOES_NOT_MATCH expects 2 and MALFORMED_URL expects 0, so
            // any extra key also fails.
            int expectedNumOfParams = paramNames == null ? 0 : paramNames.length;
            int actualNumOfParams = parameters.size();
            if (expectedNumOfParams != actualNumOfParams) {
                throw new IllegalArgumentException(this.name() + " - Wrong number of parameters: expected "
                        + expectedNumOfParams + ", but " + actualNumOfParams + " provided");
            }
            // Matching size is not enough, because each name must also be a key; for example,
            // {cause=x} passed to UNEXPECTED fails here.
            if (paramNames != null) {
                for (String name : paramNames) {
                    Set<String> actualNames = parameters.keySet();
                    if (!actualNames.contains(name)) {
                        throw new IllegalArgumentException(this.name() + " - Parameter " + name + " not provided");
                    }
                }
            }
            // Example: UNEXPECTED with {reason=timeout} yields "Unexpected error occurred:
            // timeout".
            StrSubstitutor sub = new StrSubstitutor(parameters);
            return sub.replace(descriptionTemplate);
        } catch (Exception e) {
            LOG.error("Cannot format error message: {}", e.getMessage(), e);
            return descriptionTemplate;
        }
    }

    /**
     * Uses an empty map, so only templates without placeholders format cleanly;
     * INVALID_PATH.toError() gives "Invalid path: ${path}" and logs an error.
     */
    public ErrorJSON toError() {
        return toError(Collections.<String, String>emptyMap());
    }

    public ErrorJSON toError(@NotNull Map<String, String> parameters) {
        return errorJSONCreator.create(this, parameters);
    }

    public <T> T toError(ErrorMessageCreator<T> errorMessageCreator) {
        return errorMessageCreator.create(this, Collections.<String, String>emptyMap());
    }

    public <T> T toError(@NotNull Map<String, String> parameters, ErrorMessageCreator<T> errorMessageCreator) {
        return errorMessageCreator.create(this, parameters);
    }
}
