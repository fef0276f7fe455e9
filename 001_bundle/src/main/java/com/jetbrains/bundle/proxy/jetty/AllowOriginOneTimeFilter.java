/*
 * Passes the request down the chain with a wrapped response. The wrapper's addHeader and setHeader
 * ignore any Access-Control-* header that is already present, so the first value written wins.
 */
package com.jetbrains.bundle.proxy.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps each CORS response header ({@code Access-Control-*}) once: the bundle's CrossOriginFilter sets them first,
 * and values that the proxied or bundled service adds later for the same header are dropped.
 */
public class AllowOriginOneTimeFilter implements Filter {
    private static final String CORS_HEADER_PREFIX = "access-control-";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Headers written before this filter runs go straight to the response, and later writes
        // are checked against them.
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public void addHeader(String name, String value) {
                if (!isDuplicateCorsHeader(name)) {
                    super.addHeader(name, value);
                }
            }

            @Override
            public void setHeader(String name, String value) {
                if (!isDuplicateCorsHeader(name)) {
                    super.setHeader(name, value);
                }
            }

            private boolean isDuplicateCorsHeader(String name) {
                // The prefix is lower case, so the name is lowered first:
                // Access-Control-Allow-Origin matches. A header that is not yet present passes, so
                // the first write still succeeds.
                return name != null && name.toLowerCase().startsWith(CORS_HEADER_PREFIX) && containsHeader(name);
            }
        });
    }

    @Override
    public void destroy() {
    }
}
