/*
 * Spring MVC interceptor that checks the bundleBackendToken query parameter before any handler
 * runs. Three status paths are exempt; every other path passes the parameter to the Authenticator.
 * The authenticator signals rejection by throwing, and RequestErrorHandler turns that into a 403
 * reply.
 */
package com.jetbrains.bundle.backend.rest;

import com.jetbrains.bundle.util.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthInterceptor extends HandlerInterceptorAdapter {
  public static final String AUTH_PARAMETER = "bundleBackendToken";

  private final Authenticator myAuthenticator;

  public AuthInterceptor(final Authenticator authenticator) {
    myAuthenticator = authenticator;
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    // Exact string comparison, so only these three paths skip the check; for example "/state" is
    // exempt while "/settings/x" is not.
    if (!request.getPathInfo().equals("/state") && !request.getPathInfo().equals("/state/started") &&
        !request.getPathInfo().equals("/bundleBackendStatus")) {
      final String bundleBackendToken = request.getParameter(AUTH_PARAMETER);
      // A missing parameter reaches the authenticator as null; any result it returns is not used.
      myAuthenticator.authenticate(bundleBackendToken);
    }
    return super.preHandle(request, response, handler);
  }
}
