/*
 * Error record for JSON bodies, with the property names as public constants so other code can
 * refer to the same keys. The error code and description are always written; parameters, developer
 * message, field, URI and child errors are left out of the output when null. The shorter
 * constructors pass null for every value they lack, and children nest further ErrorInfo records of
 * the same shape.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorInfo {
  public static final String ERROR_PROPERTY = "error";
  public static final String DESCRIPTION_PROPERTY = "error_description";
  public static final String DESCRIPTION_PARAMETERS_PROPERTY = "error_description_parameters";
  public static final String DEVELOPER_MESSAGE_PROPERTY = "error_developer_message";
  public static final String FIELD_PROPERTY = "error_field";
  public static final String URI_PROPERTY = "error_uri";
  public static final String CHILDREN_PROPERTY = "error_children";

  /**
   * No NON_NULL rule here or on description, so these two keys are written even when null.
   */
  @JsonProperty(ERROR_PROPERTY)
  private String error;

  @JsonProperty(DESCRIPTION_PROPERTY)
  private String description;

  /**
   * Omitted from output when null; an empty map is still written.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(DESCRIPTION_PARAMETERS_PROPERTY)
  private Map<String, String> parameters;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(DEVELOPER_MESSAGE_PROPERTY)
  private String developerMessage;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(FIELD_PROPERTY)
  private String field;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(URI_PROPERTY)
  private String uri;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(CHILDREN_PROPERTY)
  private ErrorInfo[] children;

  /**
   * Leaves field, developer message, URI and children null, so only error, description and any
   * parameters appear in the JSON.
   */
  public ErrorInfo(@NotNull String error, @NotNull String description, @Nullable Map<String, String> parameters) {
    this(error, description, parameters, null, null, null, null);
  }

  public ErrorInfo(@NotNull String error, @NotNull String description, @Nullable Map<String, String> parameters, @Nullable String field) {
    this(error, description, parameters, field, null, null, null);
  }

  public ErrorInfo(@NotNull String error,
                   @NotNull String description,
                   @Nullable Map<String, String> parameters,
                   @Nullable String field,
                   @Nullable String developerMessage,
                   @Nullable String uri,
                   @Nullable ErrorInfo[] children) {
    this.error = error;
    this.description = description;
    this.parameters = parameters;
    this.field = field;
    this.developerMessage = developerMessage;
    this.uri = uri;
    this.children = children;
  }

  @NotNull
  public String getError() {
    return error;
  }

  public void setError(@NotNull String error) {
    this.error = error;
  }

  @NotNull
  public String getDescription() {
    return description;
  }

  public void setDescription(@NotNull String description) {
    this.description = description;
  }

  @Nullable
  public String getDeveloperMessage() {
    return developerMessage;
  }

  public void setDeveloperMessage(@Nullable String developerMessage) {
    this.developerMessage = developerMessage;
  }

  @Nullable
  public String getField() {
    return field;
  }

  public void setField(@Nullable String field) {
    this.field = field;
  }

  @Nullable
  public String getUri() {
    return uri;
  }

  public void setUri(@Nullable String uri) {
    this.uri = uri;
  }

  @Nullable
  public ErrorInfo[] getChildren() {
    return children;
  }

  public void setChildren(@Nullable ErrorInfo[] children) {
    this.children = children;
  }

  @Nullable
  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(@Nullable Map<String, String> parameters) {
    this.parameters = parameters;
  }

  /**
   * Parameters and children are left out; new ErrorInfo("invalid", "bad", null) prints "ErrorInfo:
   * invalid[bad,null,null,null]".
   */
  @Override
  public String toString() {
    return "ErrorInfo: " + error + '['
           + description + ','
           + field + ','
           + developerMessage + ','
           + uri + ']';
  }
}
