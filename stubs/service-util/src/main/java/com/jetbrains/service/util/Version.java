/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dotted numeric version such as {@code 2024.3} or {@code 2024.3.12345}.
 */
public final class Version {
    private final List<Integer> myParts;

    private Version(List<Integer> parts) {
        myParts = Collections.unmodifiableList(parts);
    }

    /**
     * @return the version, or null unless the text is two or more dot-separated numbers
     */
    @Nullable
    public static Version parseVersion(@Nullable String version) {
        if (version == null || !version.trim().matches("\\d+(\\.\\d+)+")) {
            return null;
        }
        List<Integer> parts = new ArrayList<>();
        try {
            for (String part : version.trim().split("\\.")) {
                parts.add(Integer.valueOf(part));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new Version(parts);
    }

    @NotNull
    public List<Integer> getVersionParts() {
        return myParts;
    }

    /**
     * Compares part by part; a missing part counts as 0.
     */
    public boolean isGreaterOrEqual(@NotNull String other) {
        Version otherVersion = parseVersion(other);
        if (otherVersion == null) {
            throw new IllegalArgumentException("Not a version: " + other);
        }
        for (int i = 0; i < Math.max(myParts.size(), otherVersion.myParts.size()); i++) {
            int mine = i < myParts.size() ? myParts.get(i) : 0;
            int theirs = i < otherVersion.myParts.size() ? otherVersion.myParts.get(i) : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }
}
