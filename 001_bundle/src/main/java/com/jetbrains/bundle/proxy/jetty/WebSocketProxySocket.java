/*
 * Connects one accepted server-side WebSocket session to a new client connection to the backend
 * URI, and relays text and binary frames in both directions. onWebSocketConnect creates and starts
 * a dedicated WebSocketClient and copies the browser's upgrade cookies and headers onto the
 * backend handshake. Callbacks on the backend side write to the server session, while server
 * callbacks write through the client session future. A shared closing flag passes a close from
 * whichever side closes first to the other side once, and the client is stopped when the server
 * session closes.
 */
package com.jetbrains.bundle.proxy.jetty;

import com.jetbrains.service.jetty.SimpleJettyService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketProxySocket extends WebSocketAdapter {

    /**
     * Frame size limit of 20 MiB, also read by ProxyServlet for the server-side policy.
     */
    static int MaxMessageSize = 20 * 1024 * 1024;
    private static Logger LOG = LoggerFactory.getLogger(WebSocketProxySocket.class);

    /**
     * Gives each socket a distinct id so that its SERVER and CLIENT log lines can be matched.
     */
    private static AtomicInteger myDebugIdCounter = new AtomicInteger();

    private volatile WebSocketClient myWebSocketClient;
    /**
     * Set in onWebSocketConnect. Calls to get() block until the backend handshake completes.
     */
    private Future<Session> myClientSessionFuture;
    private URI myRemoteEndpoint;
    /**
     * Set by whichever side closes first, so the close is passed on only once.
     */
    private AtomicBoolean myClosing = new AtomicBoolean();
    private final int myDebugId;

    public WebSocketProxySocket(URI remoteEndpoint) {
        myRemoteEndpoint = remoteEndpoint;
        myDebugId = myDebugIdCounter.incrementAndGet();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);

        WebSocketProxySocket.logSessionDetails("SERVER", myDebugId, "**** Server connects", session);

        LOG.debug("SERVER {} **** Proxied endpoint {}", myDebugId, myRemoteEndpoint);
        // connect is overridden so that the backend handshake carries the cookies and headers of
        // the browser's upgrade request.
        myWebSocketClient = new WebSocketClient(new SslContextFactory(), null, null) {
            @Override
            public Future<Session> connect(Object websocket, URI toUri, ClientUpgradeRequest request) throws IOException {
                LOG.debug("SERVER {} **** Connects client {}", myDebugId, WebSocketClient.class.getSimpleName() + "@" + hashCode());
                request.setCookies(session.getUpgradeRequest().getCookies());
                request.setHeaders(session.getUpgradeRequest().getHeaders());
                return super.connect(websocket, toUri, request);
            }
        };
        myWebSocketClient.getPolicy().setMaxBinaryMessageSize(MaxMessageSize);
        myWebSocketClient.getPolicy().setMaxTextMessageSize(MaxMessageSize);

        // The client's HTTP buffers use the same sizes as the embedded server's header buffers.
        myWebSocketClient.getHttpClient().setRequestBufferSize(SimpleJettyService.getRequestHeaderBufferSize());
        myWebSocketClient.getHttpClient().setResponseBufferSize(SimpleJettyService.getResponseHeaderBufferSize());

        try {
            // If start or connect throws, the server session is closed so the browser does not
            // stay connected without a backend.
            myWebSocketClient.start();
            myClientSessionFuture = myWebSocketClient.connect(new WebSocketAdapter() {

                @Override
                public void onWebSocketBinary(byte[] payload, int offset, int len) {
                    try {
                        LOG.debug("CLIENT {} **** <- [bytes]", myDebugId);
                        // Frames from the backend go to the browser. A send error is logged and
                        // not propagated.
                        session.getRemote().sendBytes(ByteBuffer.wrap(payload, offset, len));
                    } catch (Throwable t) {
                        LOG.warn("sendBytes from client", t);
                    }
                }

                @Override
                public void onWebSocketClose(int statusCode, String reason) {
                    LOG.debug("CLIENT {} *** Client closes connection, statusCode={}, reason={}", myDebugId, statusCode, reason);

                    // Only the first side to close passes the close on, with the same status code
                    // and reason.
                    if (!myClosing.getAndSet(true)) {
                        WebSocketProxySocket.logSessionDetails("CLIENT", myDebugId, "*** Closes server session", session);
                        try {
                            session.close(statusCode, reason);
                        } catch (Throwable sessionCloseError) {
                            LOG.error("CLIENT {} Error closing server session", myDebugId, sessionCloseError);
                        }
                    }
                    super.onWebSocketClose(statusCode, reason);
                }

                @Override
                public void onWebSocketConnect(Session session) {
                    WebSocketProxySocket.logSessionDetails("CLIENT", myDebugId, "**** Client connected", session);
                    super.onWebSocketConnect(session);
                }

                @Override
                public void onWebSocketError(Throwable cause) {
                    super.onWebSocketError(cause);
                    String causeDetails = "";
                    // Extra details are added only for a failed handshake, such as the backend
                    // rejecting the upgrade with a status code.
                    if (cause != null && cause instanceof UpgradeException) {
                        UpgradeException ue = (UpgradeException) cause;
                        causeDetails = String.format("due to %s (requestUri = %s, responseStatusCode = %s)", ue.getClass().getSimpleName(), ue.getRequestURI(), ue.getResponseStatusCode());
                    }
                    LOG.warn(String.format("CLIENT %s  onWebSocketError on client %s", myDebugId, causeDetails), cause);
                }

                @Override
                public void onWebSocketText(String message) {
                    try {
                        LOG.debug("CLIENT {} **** <- {}", myDebugId, message);
                        session.getRemote().sendString(message);
                    } catch (Throwable t) {
                        LOG.warn("sendString from client", t);
                    }
                }

            }, myRemoteEndpoint);
        } catch (Throwable e) {
            LOG.error("SERVER {} Error connecting to endpoint {}", myDebugId, myRemoteEndpoint, e);
            try {
                session.close();
            } catch (Throwable sessionCloseError) {
                LOG.error("SERVER {} Error closing session", myDebugId, sessionCloseError);
            }
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.debug("SERVER {} *** Server disconnects, statusCode={}, reason={}", myDebugId, statusCode, reason);
        // When the server closes first, the client session is closed with the same code and reason
        // and the client is stopped on this thread. When the backend closed first, the client is
        // stopped from a new thread instead.
        if (!myClosing.getAndSet(true)) {
            try {
                WebSocketProxySocket.logSessionDetails("SERVER", myDebugId, "*** Closes client session", myClientSessionFuture.get());
                myClientSessionFuture.get().close(statusCode, reason);
            } catch (Throwable t) {
                LOG.warn("SERVER {} *** Error closing client session", myDebugId, t);
            }
            closeWebSocketClient(false);
        } else {
            Thread closeWebSocketClientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    closeWebSocketClient(true);
                }
            });
            closeWebSocketClientThread.start();
        }
        WebSocketProxySocket.logSessionDetails("SERVER", myDebugId, "*** Server sessions is closed", getSession());
        super.onWebSocketClose(statusCode, reason);
    }

    /**
     * The client reference is cleared only after stop succeeds; stop errors are logged.
     */
    private void closeWebSocketClient(boolean fromSeparateThread) {
        try {
            LOG.debug("SERVER {} *** stopping client {}", myDebugId, fromSeparateThread ? "from separate thread" : "");
            myWebSocketClient.stop();
            myWebSocketClient = null;
        } catch (Throwable t) {
            LOG.warn("SERVER {} *** error stopping client", myDebugId, t);
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        super.onWebSocketError(cause);
        LOG.debug("SERVER {} *** onWebSocketError on server", myDebugId, cause);
    }

    @Override
    public void onWebSocketText(String message) {
        try {
            LOG.debug("SERVER {} **** -> {}", myDebugId, message);
            // get() waits for the backend connection, so early frames block until the handshake
            // finishes. Errors are logged.
            myClientSessionFuture.get().getRemote().sendString(message);
        } catch (Throwable t) {
            LOG.warn("SERVER {} *** sendString on server", myDebugId, t);
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        try {
            LOG.debug("**** -> [bytes]");
            myClientSessionFuture.get().getRemote().sendBytes(ByteBuffer.wrap(payload, offset, len));
        } catch (Throwable t) {
            LOG.warn("sendBytes", t);
        }
    }

    /**
     * Failures to read the addresses are logged and never thrown, so these calls cannot break
     * close or connect handling.
     */
    private static void logSessionDetails(@NotNull String originator, int socketId, @NotNull String message, @NotNull Session session) {
        try {
            InetSocketAddress localAddress = session.getLocalAddress();
            InetSocketAddress remoteAddress = session.getRemoteAddress();

            LOG.debug("{} {} {} {} <-> {}", originator, socketId, message, localAddress, remoteAddress);
        } catch (Throwable t) {
            LOG.debug("{} {} {} (Failed to get addresses: {})", originator, socketId, message, t.getMessage());
        }
    }
}
