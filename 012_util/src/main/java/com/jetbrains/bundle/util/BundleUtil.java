/*
 * Rebuilds a service URL for the client from the incoming request, and checks whether a directory
 * holds Exodus database files by their .xd extension.
 */
package com.jetbrains.bundle.util;

import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class BundleUtil {
    public static final String EXODUS_FILE_EXT = ".xd";

    /**
     * Scheme, host and port come from the request and only the path comes from serviceBaseUrl, so
     * an https request on port 8443 with a base path of /svc passes https, the request host, 8443
     * and /svc to UrlUtil.constructUrl.
     */
    public static String resolveServiceUrlForClient(HttpServletRequest request, String serviceBaseUrl)
    {
        try {
            return UrlUtil.constructUrl(request.getScheme(),
                    request.getServerName(),
                    request.getServerPort(),
                    new URL(serviceBaseUrl).getPath());
        } catch (MalformedURLException e) {
            // An unparsable base URL is returned unchanged instead of failing the call.
            return serviceBaseUrl;
        }
    }

    public static boolean isExodusDatabase(@NotNull Path databaseDir) {
        if (Files.isDirectory(databaseDir)) {
            DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) throws IOException {
                    // The whole path string is lowercased, so X.XD matches as well as x.xd.
                    return entry.toString().toLowerCase().endsWith(EXODUS_FILE_EXT);
                }
            };
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(databaseDir, filter)) {
                // One matching entry is enough for true, and an unreadable directory gives false.
                return stream.iterator().hasNext();
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }
}
