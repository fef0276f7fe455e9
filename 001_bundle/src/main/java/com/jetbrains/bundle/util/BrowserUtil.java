/*
 * Opens a URL in the user's web browser, trying java.awt.Desktop first and falling back to
 * launching a browser process chosen by operating system. tryOpenInBrowser calls launchBrowser
 * when there is no display, when browsing is unsupported, or when Desktop fails. launchBrowser
 * reports the outcome as a boolean. It logs any failure at debug level instead of throwing it.
 */
package com.jetbrains.bundle.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserUtil {
    private static final Logger LOG = LoggerFactory.getLogger(BrowserUtil.class);

    /**
     * Must match the whole output line, so only a line that begins with "Link: " counts, and the
     * group is everything after that prefix.
     */
    private static Pattern LINK_PATTERN = Pattern.compile("Link: (.*)");

    public static boolean tryOpenInBrowser(String url) {
        // Desktop is used only when a display exists and the BROWSE action is supported;
        // URI.create throws IllegalArgumentException for a malformed URL, which is caught below
        // like an IOException.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                LOG.debug("Opening url " + url + " in browser");
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            } catch (IOException | IllegalArgumentException e) {
                LOG.debug("Unable to open url in browser with help of Desktop.getDesktop(): " + e.getMessage());
                return launchBrowser(url);
            }
        }
        return launchBrowser(url);
    }

    public static boolean launchBrowser(String url) {
        return launchBrowser(url, null);
    }

    public static boolean launchBrowser(String url, String preferredBrowser) {
        // The os.name prefix picks the launch method; every exception from any branch, including
        // the one thrown when no browser is found, ends in the catch and a false result.
        String osName = System.getProperty("os.name");

        try {
            if (osName.startsWith("Mac OS")) {
                // The Mac API is looked up reflectively; if the class or method cannot be found,
                // the exception reaches the catch and the call returns false.
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
                openURL.invoke(null, url);
            } else if (osName.startsWith("Windows")) {
                // The started process is not waited on, so true here means only that rundll32 was
                // launched.
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
            } else { //assume Unix or Linux
                String selectedBrowser = null;
                // "which" exits with 0 only when the command exists, so a zero exit code means
                // update-alternatives can be queried.
                final Process process = Runtime.getRuntime().exec(new String[]{"which", "update-alternatives"});

                if (process.waitFor() == 0) {
                    LOG.debug("Has update-alternatives command");

                    // Stops at the first matching line; for example "Link: /usr/bin/firefox"
                    // selects "/usr/bin/firefox".
                    Process queryProcess = Runtime.getRuntime().exec(new String[]{"update-alternatives", "--query", "x-www-browser"});
                    try (InputStream inputStream = queryProcess.getInputStream()) {
                        Scanner s = new Scanner(inputStream);
                        while (s.hasNextLine()) {
                            String line = s.nextLine();
                            Matcher matcher = LINK_PATTERN.matcher(line);
                            if (matcher.matches()) {
                                selectedBrowser = matcher.group(1);
                                LOG.debug("update-alternatives points to {} for x-www-browser ", selectedBrowser);
                                break;
                            }
                        }
                    }
                }

                if (selectedBrowser == null) {
                    // Candidates are tried in this order, with preferredBrowser first and skipped
                    // when null; the first one "which" finds is used.
                    String[] browsers = {preferredBrowser, "google-chrome", "firefox", "opera", "konqueror", "epiphany",
                            "mozilla", "netscape"};
                    for (String browser : browsers) {
                        if (browser != null && Runtime.getRuntime().exec(new String[]{"which", browser}).waitFor() == 0) {
                            selectedBrowser = browser;
                            break;
                        }
                    }
                }

                if (selectedBrowser == null) {
                    throw new Exception("Couldn't find web browser");
                } else {
                    // The URL is passed as a single argument and the browser process is not waited
                    // on.
                    Runtime.getRuntime().exec(new String[]{selectedBrowser, url});
                }
            }
            return true;
        } catch (Exception e) {
            LOG.debug("Unable to open url in browser: {}", e.getMessage());
            return false;
        }
    }
}
