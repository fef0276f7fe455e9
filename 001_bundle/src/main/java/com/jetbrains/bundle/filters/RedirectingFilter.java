/*
 * Answers every request with a redirect to the URL read at init, adding the incoming query string
 * when there is one; the filter chain is never called, so nothing behind this filter sees the
 * request.
 */
package com.jetbrains.bundle.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter redirecting incoming request to a given URL.
 */
public class RedirectingFilter implements Filter {

  /**
   * Name of the init parameter specifying the URL to redirect to.
   */
  public static final String REDIRECT_URL_PARAMETER = "redirectAfterStartUrl";

  private String myRedirectUrl;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Read once here and reused by every later request.
    myRedirectUrl = filterConfig.getInitParameter(REDIRECT_URL_PARAMETER);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                       FilterChain filterChain) throws IOException, ServletException {
    String redirectionUrl = myRedirectUrl;
    String queryString = ((HttpServletRequest) servletRequest).getQueryString();
    if (queryString != null) {
      // For example, URL /start and query a=1 give /start?a=1; with no query the configured URL is
      // sent as is.
      redirectionUrl = redirectionUrl.concat("?").concat(queryString);
    }
    ((HttpServletResponse) servletResponse).sendRedirect(
        ((HttpServletResponse) servletResponse).encodeRedirectURL(redirectionUrl)
    );
  }

  @Override
  public void destroy() {
  }
}
