/* Stand-in for the WebSocket endpoint of a product app behind the bundle: echoes each text message with the query
   parameters of the upgrade request, Jetty 9.4 API. */
package com.jetbrains.bundle.stubs.hosted;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EchoServlet extends WebSocketServlet {
    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.register(EchoSocket.class);
    }

    public static class EchoSocket extends WebSocketAdapter {
        @Override
        public void onWebSocketText(String message) {
            Map<String, List<String>> parameters = getSession().getUpgradeRequest().getParameterMap();
            getRemote().sendStringByFuture("echo: " + message + (parameters.isEmpty() ? "" : " " + parameters));
        }
    }
}
