/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Port probes on this machine.
 */
public final class ServiceUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceUtil.class);
    private static final int CONNECT_TIMEOUT_MS = 1000;

    private ServiceUtil() {
    }

    /**
     * @return true if something accepts TCP connections on the loopback address at this port
     */
    public static boolean canConnectToLocalPort(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param address address to bind, {@code 0.0.0.0} for all addresses
     * @param logFailure whether a failed bind is logged (at info level; otherwise at debug level)
     * @return true if a server socket can be bound to the address and port
     */
    public static boolean canListenOn(@NotNull String address, int port, boolean logFailure) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
            return true;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            String message = String.format("Can not listen on %s:%s: %s", address, port, e.getMessage());
            if (logFailure) {
                LOG.info(message);
            } else {
                LOG.debug(message);
            }
            return false;
        }
    }

    /**
     * @return true if the port is free on the address (see {@link #canListenOn(String, int, boolean)})
     */
    public static boolean isPortAvailable(@NotNull String address, int port, boolean logFailure) {
        return canListenOn(address, port, logFailure);
    }
}
