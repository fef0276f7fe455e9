/* Stand-in for the server process of a product app run as a CLI service: serves the stand-in servlets on its own port. */
package com.jetbrains.bundle.stubs.hosted;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * {@code java com.jetbrains.bundle.stubs.hosted.StandInServer <service-config.properties>}: serves {@link StandInServlet}
 * and {@link EchoServlet} (at {@code /ws/*}) on {@code listen}:{@code port} under {@code context}, with every key of the
 * file as a context init parameter, and writes the file {@code started} next to it once it listens.
 */
public class StandInServer {
    public static void main(String[] args) throws Exception {
        Path config = Paths.get(args[0]);
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            properties.load(in);
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(properties.getProperty("listen"));
        connector.setPort(Integer.parseInt(properties.getProperty("port")));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(properties.getProperty("context"));
        for (String name : properties.stringPropertyNames()) {
            context.setInitParameter(name, properties.getProperty(name));
        }
        context.addServlet(EchoServlet.class, "/ws/*");
        ServletHolder standIn = new ServletHolder(StandInServlet.class);
        standIn.setInitOrder(1); // initialized, start-delay included, before the server listens
        context.addServlet(standIn, "/*");
        server.setHandler(context);
        server.start();
        Files.write(config.resolveSibling("started"), new byte[0]);
        server.join();
    }
}
