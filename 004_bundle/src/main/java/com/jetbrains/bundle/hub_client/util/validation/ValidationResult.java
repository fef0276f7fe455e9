/*
 * Collects errors, each an ErrorInfo tied to a field name, plus a map of additional info. Jackson
 * writes them under "errors" and "additionalInfo". Validators add entries, query or remove errors
 * by field, and merge one result into another with updateFrom.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidationResult {
  public static final String ERRORS_PROPERTY = "errors";
  public static final String ADDITIONAL_INFO_PROPERTY = "additionalInfo";

  public enum Error {
    INVALID_HUB_URL, //common error and details on that could be found in log
    INVALID_HUB_URL_HTTPS_REQUIRED,
    INVALID_HUB_URL_REDIRECT,
    UNTRUSTED_CERTIFICATE,
    CLIENT_CERTIFICATE_REQUIRED,
    HUB_SERVICE_HAS_NO_LICENSE,
    SERVICES_ARE_NOT_REGISTERERD,
  }



  /**
   * A HashSet, so its order is unspecified. When a field has several errors, getErrorForField and
   * the single-field removeErrorForField pick any one of them.
   */
  private Set<ErrorInfo> errors = new HashSet<>();
  private HashMap<String, Object> additionalInfo = new HashMap<>();

  @JsonProperty(ERRORS_PROPERTY)
  public ErrorInfo[] getErrors() {
    // Returns a new array on each call, so changing it leaves the set unchanged.
    return errors.toArray(new ErrorInfo[errors.size()]);
  }

  @JsonProperty(ADDITIONAL_INFO_PROPERTY)
  public HashMap<String, Object> getAdditionalInfo() {
    return additionalInfo;
  }

  /* generic error for property */
  public void addError(@NotNull Enum error, @NotNull String fieldName, @NotNull String message, @Nullable Map<String, String> parameters) {
    // The enum's name() is stored, not the enum itself.
    errors.add(
        new ErrorInfo(error.name(), message, parameters, fieldName)
    );
  }

  public void addError(@NotNull Enum error, @NotNull String fieldName, @NotNull String message) {
    addError(error, fieldName, message, null);
  }

  /* generic error in root */
  public void addError(ErrorInfo errorInfo) {
    errors.add(errorInfo);
  }

  public void addInfo(String key, Object info) {
    // A repeated key replaces the earlier value.
    additionalInfo.put(key, info);
  }


  public boolean hasErrorForField(@NotNull String field) {
    for(ErrorInfo error : errors) {
      if(field.equals(error.getField())) {
        return true;
      }
    }
    return false;
  }

  public ErrorInfo getErrorForField(@NotNull String field) {
      for(ErrorInfo error : errors) {
          if(field.equals(error.getField())) {
              return error;
          }
      }
      return null;
  }

  @Nullable
  public ErrorInfo removeErrorForField(@NotNull String field, @Nullable String errorCode) {
    for (Iterator<ErrorInfo> it = errors.iterator(); it.hasNext();) {
      ErrorInfo error = it.next();
      if (field.equals(error.getField()) && (errorCode == null || errorCode.equals(error.getError()))) {
        it.remove();
        return error;
      }
    }
    return null;
  }

  @Nullable
  public ErrorInfo removeErrorForField(@NotNull String field) {
    return removeErrorForField(field, null);
  }

  @NotNull
  public Collection<ErrorInfo> removeErrorForFields(@NotNull Collection<String> fields, @Nullable String errorCode) {
    HashSet<ErrorInfo> removedErrors = new HashSet<>();
    for (Iterator<ErrorInfo> it = errors.iterator(); it.hasNext();) {
      ErrorInfo error = it.next();
      if (fields.contains(error.getField()) && (errorCode == null || errorCode.equals(error.getError()))) {
        it.remove();
        removedErrors.add(error);
      }
    }
    return removedErrors;
  }

  @NotNull
  public Collection<ErrorInfo> removeErrorForFields(@NotNull Collection<String> fields) {
    return removeErrorForFields(fields, null);
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("ValidationResult: ");
    for(ErrorInfo error : errors) {
      result.append(error.getField()).append(" <== ").append(error.getError()).append(" [").
          append(error.getDescription()).append("];");
    }

    return result.toString();
  }

  public void updateFrom(ValidationResult result) {
    // Errors are joined as a set union, and info entries from result overwrite ones with the same
    // key.
    Collections.addAll(errors, result.getErrors());
    additionalInfo.putAll(result.getAdditionalInfo());
  }

}
