/*
 * Global exception mapping for all controllers: each handler turns one exception type into an
 * ErrorJSON body with a fixed HTTP status. A bad token gives 403 INVALID_BUNDLE_BACKEND_TOKEN. Too
 * many failed attempts give 403 with the wait time and failure count. A BundleBackendException
 * gives 400 with its own error info, and any other RuntimeException gives 500 UNEXPECTED with the
 * message as "reason". Spring picks the most specific matching handler, so subtypes are not caught
 * by the RuntimeException case.
 */
package com.jetbrains.bundle.backend.rest;

import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.model.ErrorInfo;
import com.jetbrains.bundle.backend.model.error.TooManyFailedAuthAttemptsResult;
import com.jetbrains.bundle.client.error.BundleBackendErrorCode;
import com.jetbrains.bundle.client.model.ErrorJSON;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class RequestErrorHandler {
  /**
   * Logger named after the runtime class; all output goes to debug level only.
   */
  private Logger LOG = LoggerFactory.getLogger(getClass());

  @ResponseStatus(HttpStatus.FORBIDDEN)
  @ExceptionHandler(AuthenticationException.class)
  @ResponseBody
  public ErrorJSON handleException(AuthenticationException e) {
    // Only failures that wrap another exception are logged; a plain bad token leaves no log entry.
    logExceptionCausedByAnotherException(e);
    return BundleBackendErrorCode.INVALID_BUNDLE_BACKEND_TOKEN.toError();
  }

  @ResponseStatus(HttpStatus.FORBIDDEN)
  @ExceptionHandler(TooManyFailedAuthAttemptsException.class)
  @ResponseBody
  public ErrorJSON handleException(TooManyFailedAuthAttemptsException e) {
    logExceptionCausedByAnotherException(e);
    // The base error from the error code is wrapped so the client also learns how long to wait and
    // how many attempts failed.
    return new TooManyFailedAuthAttemptsResult(BundleBackendErrorCode.BUNDLE_BACKEND_TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS.toError(),
                                               e.getIntervalToWaitInMillis(), e.getFailedAttemptsCount());
  }

  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(BundleBackendException.class)
  @ResponseBody
  public ErrorJSON handleException(BundleBackendException e) {
    logExceptionCausedByAnotherException(e);
    // A BundleBackendException with no error info gives a 400 with no body, because convert
    // returns null.
    return convert(e.getErrorInfo());
  }

  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ExceptionHandler(RuntimeException.class)
  @ResponseBody
  public ErrorJSON handleException(RuntimeException e) {
    logException(e);
    // The reason may be null when the exception has no message; singletonMap accepts a null value.
    return BundleBackendErrorCode.UNEXPECTED.toError(Collections.singletonMap("reason", e.getMessage()));
  }

  private void logException(Exception e) {
    // A null message is replaced by an empty string, so the stack trace is still logged.
    LOG.debug(e.getMessage() != null ? e.getMessage() : "", e);
  }

  private void logExceptionCausedByAnotherException(Exception e) {
    if (e.getCause() != null) logException(e);
  }

  /**
   * Copies code, message and parameters from the backend ErrorInfo into the client-side ErrorJSON
   * shape.
   */
  private static ErrorJSON convert(final ErrorInfo errorInfo) {
    if (errorInfo == null) return null;

    return new ErrorJSON(errorInfo.getCode(), errorInfo.getErrorMessage(), errorInfo.getParameters());
  }
}
