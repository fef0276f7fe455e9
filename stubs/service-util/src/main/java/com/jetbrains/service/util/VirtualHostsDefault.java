/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the {@code virtual-hosts-default} bundle property: a default set of host names the bundle answers to.
 */
public enum VirtualHostsDefault {
    /** No default host names: every Host header is accepted (unless {@code virtual-hosts} names some). */
    NONE("none"),
    /** The names and addresses of this machine and the listen address. */
    LOCAL("local");

    private final String myName;

    VirtualHostsDefault(String name) {
        myName = name;
    }

    @NotNull
    public String getName() {
        return myName;
    }

    @NotNull
    public List<String> getVirtualHosts(@Nullable String listenAddress) {
        if (this == NONE) {
            return Collections.emptyList();
        }
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add("localhost");
        hosts.add(InetAddress.getLoopbackAddress().getHostAddress());
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            hosts.add(localHost.getHostName());
            hosts.add(localHost.getCanonicalHostName());
            hosts.add(localHost.getHostAddress());
        } catch (UnknownHostException ignored) {
            // only the loopback names then
        }
        if (listenAddress != null && !"0.0.0.0".equals(listenAddress)) {
            hosts.add(listenAddress);
        }
        return new ArrayList<>(hosts);
    }

    @Nullable
    public static VirtualHostsDefault fromName(@Nullable String name) {
        for (VirtualHostsDefault value : values()) {
            if (value.myName.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

    @NotNull
    public static List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (VirtualHostsDefault value : values()) {
            names.add(value.myName);
        }
        return names;
    }
}
