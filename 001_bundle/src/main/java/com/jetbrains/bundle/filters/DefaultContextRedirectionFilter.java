/*
 * Redirects a request for the bare context root to the URL given in the filter's init parameter,
 * keeping the original query string, and lets every other request through the chain. The URL is
 * read once in init and after that is only read by doFilter.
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
 * Redirects requests for the root of the context it is mapped in to the configured context path.
 * Other requests pass through.
 */
public class DefaultContextRedirectionFilter implements Filter {
    /**
     * Null when the init parameter is absent; the filter then passes every request through.
     */
    private String myRedirectUrl;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        myRedirectUrl = filterConfig.getInitParameter(RedirectingFilter.REDIRECT_URL_PARAMETER);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // Path within the context: for context path /app, URI /app/ gives "/" and URI /app gives
        // an empty string.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // Pass through unless the path is the root; the last check stops a redirect loop when the
        // target URL is itself the current URI.
        if (myRedirectUrl == null || !(path.isEmpty() || "/".equals(path)) || myRedirectUrl.equals(request.getRequestURI())) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        String redirectionUrl = myRedirectUrl;
        if (request.getQueryString() != null) {
            // Example: target /hub and query a=1 give /hub?a=1.
            redirectionUrl = redirectionUrl + "?" + request.getQueryString();
        }
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        response.sendRedirect(response.encodeRedirectURL(redirectionUrl));
    }

    @Override
    public void destroy() {
    }
}
