/*
 * Holds an error code, a message and a parameter map; the two shorter constructors delegate to the
 * three-argument one.
 */
package com.jetbrains.bundle.api.model;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ErrorInfo {
  private String code;
  private String errorMessage;
  private Map<String, String> parameters;

  public ErrorInfo(String code, String errorMessage) {
    // An immutable empty map, so getParameters returns a map that can't be added to.
    this(code, errorMessage, Collections.emptyMap());
  }

  public ErrorInfo(ErrorInfo errorInfo) {
    // Copies references only; the parameters map is shared with the source, not duplicated.
    this(errorInfo.getCode(), errorInfo.getErrorMessage(), errorInfo.getParameters());
  }

  public ErrorInfo(@NotNull String code, @NotNull String errorMessage, @NotNull Map<String, String> parameters) {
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
