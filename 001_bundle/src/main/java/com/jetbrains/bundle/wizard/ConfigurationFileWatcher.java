package com.jetbrains.bundle.wizard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the configuration file written by the Configuration Wizard when the user finishes it.
 */
public class ConfigurationFileWatcher {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationFileWatcher.class);
    /**
     * The existence and timestamp check runs at least this often, even when no event arrives.
     */
    private static final long POLL_INTERVAL_MILLIS = 1000;
    private static final long SETTLE_INTERVAL_MILLIS = 500;

    /**
     * Blocks until the file is created, or modified if it already exists, after this call,
     * and then until nothing else is written to its directory for a moment, so the writer has finished.
     */
    public void awaitConfigFile(@NotNull String filePath) throws IOException, InterruptedException {
        Path file = Paths.get(filePath).toAbsolutePath();
        Path directory = file.getParent();
        // The directory must exist before it can be registered.
        Files.createDirectories(directory);
        try (WatchService watchService = directory.getFileSystem().newWatchService()) {
            // Registered before the initial timestamp is read, so a write just after that read
            // still produces an event.
            directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            // Null if the file does not exist yet.
            FileTime initialModificationTime = getModificationTime(file);
            LOG.debug(String.format("Waiting for the file [%s] to be written", file));
            // Events may concern other files in the directory, so the loop checks the timestamp.
            // It ends on the first change after this call.
            while (!Files.exists(file) || Objects.equals(getModificationTime(file), initialModificationTime)) {
                drain(watchService.poll(POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS));
            }
            // Each event within 500 ms restarts the wait; the method returns after 500 ms without
            // an event in the directory.
            while (drain(watchService.poll(SETTLE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS))) {
                LOG.debug(String.format("The file [%s] is still being written", file));
            }
            LOG.debug(String.format("The file [%s] has been written", file));
        }
    }

    private static boolean drain(@Nullable WatchKey key) {
        if (key == null) {
            return false;
        }
        // The events themselves are not used. Reset is required or the key delivers no further
        // events.
        key.pollEvents();
        key.reset();
        return true;
    }

    @Nullable
    private static FileTime getModificationTime(@NotNull Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            // A missing or unreadable file gives null, the same value as a file absent at the
            // start.
            return null;
        }
    }
}
