/*
 * Forwards HTTP requests for one service to the backend named by the "proxyTo" init parameter, and
 * relays WebSocket upgrade requests to the matching ws or wss address through
 * WebSocketProxySocket. init builds and starts a WebSocket factory and stores it in an atomic
 * reference. service checks that factory first and falls back to ordinary HTTP proxying when the
 * request is not a WebSocket upgrade. destroy stops the factory and clears the reference. When a
 * proxied response fails while the bundle is starting, the client is redirected to the running
 * starting page, with this service's id and the original URL added as parameters.
 */
package com.jetbrains.bundle.proxy.jetty;

import com.jetbrains.bundle.api.internal.services.ServicesInformationHelper;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.util.BundleJvmOption;
import com.jetbrains.bundle.util.BundleUtil;
import com.jetbrains.bundle.util.EncodingUtil;
import com.jetbrains.launcher.Status;
import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.AuthenticationProtocolHandler;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.ProtocolHandler;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.WebSocketBehavior;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyServlet extends org.eclipse.jetty.proxy.ProxyServlet.Transparent {
    private static Logger LOG = LoggerFactory.getLogger(ProxyServlet.class);
    /**
     * Holds the started factory between init and destroy. It is null before init succeeds and
     * after destroy, and service then skips the WebSocket path.
     */
    private final AtomicReference<WebSocketServletFactory> myFactory = new AtomicReference<>();
    /**
     * Sent to the starting page as the serviceId parameter when a failed request is redirected.
     */
    private final String myServiceId;

    public ProxyServlet(String serviceId) {
        myServiceId = serviceId;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Any failure in this block, including a missing proxyTo or a bad URI, is logged and
        // rethrown as ServletException, and myFactory stays unset.
        try {
            WebSocketPolicy policy = new WebSocketPolicy(WebSocketBehavior.SERVER);
            // The same 20 MiB limit is set on the backend client in WebSocketProxySocket, so
            // frames up to that size can pass in both directions.
            policy.setMaxBinaryMessageSize(WebSocketProxySocket.MaxMessageSize);
            policy.setMaxTextMessageSize(WebSocketProxySocket.MaxMessageSize);

            String proxyTo = config.getInitParameter("proxyTo");
            if (proxyTo == null) throw new UnavailableException("Init parameter 'proxyTo' is required.");

            final URI wsProxyTo;
            try {
                URI httpTo = URI.create(proxyTo);
                wsProxyTo = new URI(httpTo.getScheme().equals("https") ? "wss" : "ws",
                        httpTo.getUserInfo(),
                        httpTo.getHost(),
                        httpTo.getPort(),
                        httpTo.getPath(),
                        httpTo.getQuery(),
                        httpTo.getFragment());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }

            WebSocketServletFactory factory = WebSocketServletFactory.Loader.load(config.getServletContext(), policy);
            factory.setCreator(new WebSocketCreator() {
                public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
                    // The raw path and query are used, so the client's percent-encoding is
                    // forwarded unchanged.
                    String path = req.getRequestURI().getRawPath();
                    String queryString = req.getRequestURI().getRawQuery();
                    URI to = wsProxyTo.resolve(path);
                    URI toWithQueryString;
                    try {
                        toWithQueryString = new URI(to + (queryString != null ? "?" + queryString : ""));
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                    // Each accepted upgrade gets its own socket, bound to the computed backend
                    // URI.
                    return new WebSocketProxySocket(toWithQueryString);
                }
            });

            // Boolean.valueOf is true only for "true" in any case and false for null, so
            // compression is removed unless the option is explicitly enabled.
            if (!Boolean.valueOf(BundleJvmOption.WS_COMPRESSION_ENABLED.get())) {
                factory.getExtensionFactory().unregister("permessage-deflate");
            }

            // The factory is published only after start returns, so service never uses a factory
            // that failed to start.
            factory.start();
            myFactory.set(factory);
        } catch (Throwable x) {
            LOG.error("Error initializing WebSocketServletFactory", x);
            throw new ServletException(x);
        }
    }


    @Override
    public void destroy() {
        try {
            // Stop errors are only logged, and the reference is cleared in every case.
            WebSocketServletFactory factory = myFactory.get();
            if (factory != null) {
                factory.stop();
            }
        } catch (Throwable t) {
            LOG.error("WebSocketServletFactory stop failed", t);
        }
        myFactory.set(null);
    }

    @Override
    protected HttpClient newHttpClient() {
        HttpClient httpClient = new HttpClient(new SslContextFactory()) {
            @Override
            protected ProtocolHandler findProtocolHandler(Request request, Response response) {
                // Authentication handlers are dropped so that 401 or 407 challenges from the
                // backend reach the client as they are, instead of being handled inside the
                // HttpClient.
                ProtocolHandler handler = getProtocolHandlers().find(request, response);
                if (handler instanceof AuthenticationProtocolHandler) {
                    handler = null;
                }
                return handler;
            }
        };

        // redirects are passed through to the client unchanged
        httpClient.setFollowRedirects(false);

        return httpClient;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        WebSocketServletFactory factory = myFactory.get();
        // When the factory accepts the upgrade, the socket takes over. If it declines but has
        // already committed a response, nothing more is written. Otherwise the request continues
        // as plain HTTP.
        if (factory != null && factory.isUpgradeRequest(request, response)) {
            if (factory.acceptWebSocket(request, response)) {
                return;
            }
            if (response.isCommitted()) return;
        }
        // The query is rewritten before super.service, so the forwarded request carries the
        // escaped form.
        if (request.getQueryString() != null) {
            escapeQueryString(request);
        }
        super.service(request, response);
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        super.copyRequestHeaders(clientRequest, proxyRequest);
        // Names listed in the client's Connection header must not be forwarded; the set may be
        // null and is checked lowercased. Host is added only when the base copy did not set it and
        // it is not in that set.
        Set<String> toRemoveHeaders = findConnectionHeaders(clientRequest);
        if (!proxyRequest.getHeaders().containsKey(HttpHeader.HOST.name())){
            if(toRemoveHeaders == null || !toRemoveHeaders.contains(HttpHeader.HOST.name().toLowerCase(Locale.ENGLISH))) {
                Enumeration<String> headerValues = clientRequest.getHeaders(HttpHeader.HOST.name());
                if (headerValues != null) {
                    // Every non-null Host value from the client is added.
                    while (headerValues.hasMoreElements()) {
                        String headerValue = headerValues.nextElement();
                        if (headerValue != null) {
                            proxyRequest.header(HttpHeader.HOST.name(), headerValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Percent-encodes special characters ({, }, ^, |, ", `) left unescaped in the query string
     * of a Jetty request.
     *
     * @param request HttpServletRequest
     */
    private void escapeQueryString(HttpServletRequest request) throws UnsupportedEncodingException {
        // Only Jetty's own request type can be rewritten, so other request types keep their query
        // unchanged. The encoding falls back to UTF-8; for example, a|b becomes a%7Cb and {x}
        // becomes %7Bx%7D.
        if (request instanceof org.eclipse.jetty.server.Request) {
            org.eclipse.jetty.server.Request jettyRequest = (org.eclipse.jetty.server.Request) request;
            String queryEncoding = jettyRequest.getQueryEncoding() != null ? jettyRequest.getQueryEncoding() : "UTF-8";
            String query = jettyRequest.getQueryString();

            // Percent signs and all other characters are left as they are, so sequences that are
            // already encoded stay intact.
            String escapedQuery = query.replace("{", URLEncoder.encode("{", queryEncoding))
                    .replace("}", URLEncoder.encode("}", queryEncoding))
                    .replace("^", URLEncoder.encode("^", queryEncoding))
                    .replace("|", URLEncoder.encode("|", queryEncoding))
                    .replace("\"", URLEncoder.encode("\"", queryEncoding))
                    .replace("`", URLEncoder.encode("`", queryEncoding));

            jettyRequest.setQueryString(escapedQuery);
        }
    }

    @Override
    protected void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, Throwable failure) {
        // The failure is logged only while the response can still be changed.
        if (!response.isCommitted()) {
            LOG.debug("Proxying {} failed: {}", request.getRequestURI(), proxyResponse.getReason(), failure);
        }
        // A timeout never redirects. A redirect is sent only when getRedirectionUrl returns a URL.
        // The base handler is still called afterwards, when the response is already committed.
        if (!response.isCommitted() && !(failure instanceof TimeoutException)) {
            String redirectionUrl = getRedirectionUrl(request);
            if (redirectionUrl != null) {
                try {
                    String encodedRedirectUrl = response.encodeRedirectURL(redirectionUrl);
                    response.sendRedirect(encodedRedirectUrl);
                } catch (IOException e) {
                    LOG.warn(String.format("Can not redirect to service [%s]", redirectionUrl));
                }
            }
        }
        super.onProxyResponseFailure(request, response, proxyResponse, failure);
    }

    /**
     * Returns null unless the bundle is starting and the startingPage service exists with a
     * RUNNING status. Any exception is logged at debug level and also yields null.
     */
    private String getRedirectionUrl(HttpServletRequest request) {
        String redirectionUrl = null;
        try {
            ServicesInformationProvider servicesInformationProvider = ServicesInformationHelper.getServicesInformationProvider();
            if (servicesInformationProvider.isBundleStarting()) {
                List<ServiceInfo> services = servicesInformationProvider.getAllServices();
                ServiceInfo startingPageServiceInfo = findService(services, "startingPage");
                if (startingPageServiceInfo != null && Status.RUNNING == Status.parse(servicesInformationProvider.getServiceStatus("startingPage").getStatus())){
                    redirectionUrl = UrlUtil.addParameterToUrl("serviceId", myServiceId, BundleUtil.resolveServiceUrlForClient(request, startingPageServiceInfo.getHomeUrl()));
                    StringBuffer url = request.getRequestURL();
                    if (request.getQueryString() != null) {
                        url.append("?").append(request.getQueryString());
                    }

                    String encodedUrl = EncodingUtil.encodeURIComponent(url.toString());
                    redirectionUrl = UrlUtil.addParameterToUrl("gotoUrl", encodedUrl, redirectionUrl);
                }
            }
        } catch (Exception e) {
            LOG.debug(String.format("Can not redirect failed proxy request: %s", e.getMessage()), e);
        }
        return redirectionUrl;
    }

    /**
     * When ids repeat, the last match wins; null means no service has that id.
     */
    private ServiceInfo findService(@NotNull List<ServiceInfo> services, @NotNull String serviceId) {
        ServiceInfo foundServiceInfo = null;
        for (ServiceInfo serviceInfo : services) {
            if (serviceId.equals(serviceInfo.getId())) foundServiceInfo = serviceInfo;
        }
        return foundServiceInfo;
    }

}
