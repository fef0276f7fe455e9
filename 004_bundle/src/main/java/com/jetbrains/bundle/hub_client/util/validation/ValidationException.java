/*
 * Unchecked exception carrying a ValidationResult, either given or built around one root
 * ErrorInfo. The message is always "Invalid data".
 */
package com.jetbrains.bundle.hub_client.util.validation;

import org.jetbrains.annotations.NotNull;

public class ValidationException extends RuntimeException {
  private ValidationResult result;

  public ValidationException(ValidationResult validationResult) {
    super("Invalid data");
    this.result = validationResult;
  }

  public ValidationException(@NotNull ErrorInfo errorInfo) {
    super("Invalid data");
    result = new ValidationResult();
    result.addError(errorInfo);
  }

  public ValidationResult getResult() {
    return result;
  }
}
