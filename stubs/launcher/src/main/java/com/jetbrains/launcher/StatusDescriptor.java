/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A status and its description, printed as {@code STATUS} or {@code STATUS: description}. */
public class StatusDescriptor {
    private final Status myStatus;
    private final String myDescription;

    public StatusDescriptor(@NotNull Status status, @Nullable String description) {
        myStatus = status;
        myDescription = description;
    }

    /** Reads what {@link #toString()} prints; text that does not start with a status name gives ERROR. */
    @NotNull
    public static StatusDescriptor parse(@Nullable String text) {
        String trimmed = text == null ? "" : text.trim();
        int colon = trimmed.indexOf(':');
        if (colon < 0) {
            return new StatusDescriptor(Status.parse(trimmed), null);
        }
        return new StatusDescriptor(Status.parse(trimmed.substring(0, colon)), trimmed.substring(colon + 1).trim());
    }

    @NotNull
    public Status getStatus() {
        return myStatus;
    }

    @Nullable
    public String getDescription() {
        return myDescription;
    }

    @Override
    public String toString() {
        return myDescription == null ? myStatus.name() : myStatus.name() + ": " + myDescription;
    }
}
