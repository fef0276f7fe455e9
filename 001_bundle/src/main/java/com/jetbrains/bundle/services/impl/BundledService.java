/*
 * Base for services that run inside a hosting container. Starting and stopping are delegated to
 * the container by service id, and the class loader returned on start is kept for subclasses.
 * Health is checked by an HTTP GET to the status URL: 200 means running, any other code means
 * error, and with no URL the status is an error. When the status URL is secured, configure builds
 * an SSL context from the configuration, and later status checks use it on HTTPS connections.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link com.jetbrains.bundle.services.Service} for external services
 *
 * @see ServiceBase
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BundledService extends ServiceBase {

  private final String myServiceStatusURL;
  private final ServicesContainer myHostingContainer;

  /**
   * Set only by doStart and stays null until the container has started the service.
   */
  private ClassLoader webAppClassloader;
  /**
   * Stays null if the status URL is not secured or building the context failed; status checks then
   * keep the connection's default socket factory.
   */
  private SSLContext mySslContext;


  public BundledService(@NotNull final ServiceDescriptor serviceDescriptor,
                        final String serviceStatusURL,
                        @NotNull final ServicesContainer hostingContainer,
                        @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, applicationContextHolder);
    myServiceStatusURL = serviceStatusURL;
    myHostingContainer = hostingContainer;
  }


  @Override
  public void doStart() throws StartupException {
    webAppClassloader = myHostingContainer.startServiceInContainer(getDescriptor().getId());
  }

  /**
   * Subclasses may call this only after doStart; before that it throws instead of returning null.
   */
  @NotNull
  final ClassLoader getWebAppClassloader() {
    if (webAppClassloader == null) {
      throw new IllegalStateException("Web App Classloader has not been initialized yet");
    }
    return webAppClassloader;
  }

  @Override
  public void stop(final boolean force, @NotNull final AppExitCode suggestedExitCode) {
    myHostingContainer.stopServiceInContainer(getDescriptor().getId());
  }

  @Override
  @NotNull
  public StatusDescriptor status() {
    return myServiceStatusURL != null
           ? getStatus(myServiceStatusURL)
           : new StatusDescriptor(Status.ERROR, "Service status URL is not defined");
  }

  @Override
  public void configure(@NotNull final Properties properties) {
    super.configure(properties);
    if (UrlUtil.isSecuredUrl(myServiceStatusURL)) {
      try {
        // A failure here is only logged at debug level, so configure still completes and the
        // context stays null.
        mySslContext = KeystoreUtil.buildSSLContext(PropertiesBasedConfigurationHelper.getHelper(),getProperties());
      } catch (Exception e) {
        LOG.debug("Cannot create SSL context: " + e.getMessage(), e);
      }
    }
  }

  @NotNull
  private StatusDescriptor getStatus(final String url) {
    HttpURLConnection connection = null;
    try {
      URL siteURL = new URL(url);
      connection = (HttpURLConnection) siteURL.openConnection();
      // Plain HTTP connections, or a missing context, skip the custom socket factory.
      if(connection instanceof HttpsURLConnection && mySslContext != null) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(mySslContext.getSocketFactory());
      }
      connection.setRequestMethod("GET");
      connection.connect();

      int code = connection.getResponseCode();
      // Only 200 counts as running; for example, a 503 reply yields ERROR with a message naming
      // the URL and code 503.
      return code == HttpURLConnection.HTTP_OK
             ? new StatusDescriptor(Status.RUNNING, null)
             : new StatusDescriptor(Status.ERROR, "GET request to [" + url + "] returned HTTP code [" + code + "]");

    } catch (IOException e) {
      // Network failures are not turned into an ERROR status but thrown, so callers of status()
      // must handle StatusException.
      throw new StatusException("Service status could not be identified", e);
    } finally {
      // Disconnecting in finally releases the connection whether the check returned or threw.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @NotNull
  @Override
  @SuppressWarnings("ConstantConditions")
  public final File getServiceConfigFile() {
    // The file is placed directly in the service conf location; building the File does not check
    // that it exists.
    return new File(getServiceConfLocation(), "service-config.properties");
  }
}
