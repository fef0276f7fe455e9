package com.jetbrains.bundle.proxy.jetty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the bundle error pages from the resource base of its context (the path after the servlet mapping is
 * resolved against it). In HTML pages each {@code ${name}} of an init parameter is replaced with its value.
 */
public class ErrorPagesServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        // Without path info, as for a request to the servlet mapping itself, there is nothing to
        // serve, so it returns 404.
        InputStream resource = path == null ? null : getServletContext().getResourceAsStream(path);
        if (resource == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The resource stream is closed on both branches.
        try (InputStream in = resource) {
            String mimeType = getServletContext().getMimeType(path);
            if (mimeType != null && mimeType.startsWith("text/html")) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String name : Collections.list(getInitParameterNames())) {
                    // Plain text substitution: ${title} becomes the value of init parameter
                    // "title". Placeholders with no matching parameter stay as they are.
                    page = page.replace("${" + name + "}", getInitParameter(name));
                }
                // The page is re-encoded as UTF-8, so the charset is stated explicitly.
                response.setContentType("text/html;charset=UTF-8");
                response.getOutputStream().write(page.getBytes(StandardCharsets.UTF_8));
            } else {
                if (mimeType != null) {
                    // Unknown types are sent without a content type set here.
                    response.setContentType(mimeType);
                }
                in.transferTo(response.getOutputStream());
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Error dispatches keep the original method, so POST requests get the same page.
        doGet(request, response);
    }
}
