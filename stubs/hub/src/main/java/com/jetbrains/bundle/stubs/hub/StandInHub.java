/* Stand-in for a JetBrains Hub server (standalone launcher): written from the Hub client's callers, not the original. */
package com.jetbrains.bundle.stubs.hub;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs {@link HubServlet} in Jetty on 127.0.0.1, at {@code <scheme>://127.0.0.1:<port>/hub}: over HTTP, or over HTTPS
 * with the key entry of the given keystore.
 * <p>
 * Standalone: {@code java com.jetbrains.bundle.stubs.hub.StandInHub <port> [<keystore file> <password>]}.
 */
public class StandInHub {
    private final Server server = new Server();
    private final ServerConnector connector;
    private final String scheme;

    /**
     * @param port     0 for any free port
     * @param keyStore keystore with the server key entry for HTTPS, or null for HTTP
     */
    public StandInHub(int port, @Nullable KeyStore keyStore, @Nullable String password) throws Exception {
        if (keyStore != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(keyStore);
            ssl.setKeyStorePassword(password);
            connector = new ServerConnector(server, ssl);
            scheme = "https";
        } else {
            connector = new ServerConnector(server);
            scheme = "http";
        }
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/hub");
        context.addServlet(HubServlet.class, "/api/rest/*");
        server.setHandler(context);
        server.start();
    }

    @NotNull
    public String getUrl() {
        return scheme + "://127.0.0.1:" + connector.getLocalPort() + "/hub";
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = null;
        if (args.length > 2) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
                keyStore.load(in, args[2].toCharArray());
            }
        }
        StandInHub hub = new StandInHub(Integer.parseInt(args[0]), keyStore, args.length > 2 ? args[2] : null);
        System.out.println("Stand-in Hub at " + hub.getUrl());
        hub.server.join();
    }
}
