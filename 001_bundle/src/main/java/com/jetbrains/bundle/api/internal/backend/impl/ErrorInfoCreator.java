/*
 * Turns an error code and its parameters into an ErrorInfo, and exposes one shared instance of
 * itself through get().
 */
package com.jetbrains.bundle.api.internal.backend.impl;

import com.jetbrains.bundle.api.model.ErrorInfo;
import com.jetbrains.bundle.client.error.ErrorCode;
import com.jetbrains.bundle.client.error.ErrorMessageCreator;

import java.util.Map;

public class ErrorInfoCreator implements ErrorMessageCreator<ErrorInfo> {

  private static ErrorInfoCreator theInstance = new ErrorInfoCreator();

  @Override
  public ErrorInfo create(ErrorCode errorCode, Map<String, String> parameters) {
    // The message is the code's template filled from parameters, and the same map is also stored
    // in the result.
    return new ErrorInfo(errorCode.getCode(), errorCode.getFormattedMessage(parameters), parameters);
  }

  public static ErrorInfoCreator get() {
    return theInstance;
  }
}
