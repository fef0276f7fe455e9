/* Stand-in for the web front of a product app behind the bundle (hosted or CLI): answers a GET with its id and the path. */
package com.jetbrains.bundle.stubs.hosted;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the service configuration from the context init parameters: {@code id}, and {@code start-delay}, milliseconds
 * that {@link #init()} takes, as a slow app does to start.
 */
public class StandInServlet extends HttpServlet {
    @Override
    public void init() throws ServletException {
        String delay = getServletContext().getInitParameter("start-delay");
        if (delay != null) {
            try {
                Thread.sleep(Long.parseLong(delay));
            } catch (InterruptedException e) {
                throw new ServletException(e);
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print(getServletContext().getInitParameter("id") + " " + request.getRequestURI());
    }
}
