/*
 * Base for bundle services. It holds the descriptor, the context holder and the properties given
 * to configure, and fixes start as doStart followed by afterStart. afterStart reads
 * "after-start-callback-class". If that names a class, the class is loaded from the service home's
 * lib folder and its "perform(Map)" method is called with the config path and the debug flag.
 * Subclasses supply doStart and the config locations, and may add parameters or a parent class
 * loader. configure must run before start, because getProperty reads the stored properties.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.Service;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.ClazzLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceBase implements Service {
  /**
   * Null until configure runs; getProperty dereferences it, so configure must be called before
   * start.
   */
  private Properties myProperties;
  @NotNull
  private final ServiceDescriptor myServiceDescriptor;
  @NotNull
  private final ApplicationContextHolder myApplicationContextHolder;

  /**
   * The logger is keyed on the runtime class, so subclass log lines carry the subclass name.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());


  public ServiceBase(@NotNull ServiceDescriptor serviceDescriptor, @NotNull final ApplicationContextHolder applicationContextHolder) {
    myServiceDescriptor = serviceDescriptor;
    myApplicationContextHolder = applicationContextHolder;
  }

  @Override
  public void configure(@NotNull Properties properties) {
    myProperties = properties;
  }

  protected Properties getProperties() {
    return myProperties;
  }

  public String getProperty(String propertyName) {
    return myProperties.getProperty(propertyName);
  }

  @Override
  @NotNull
  public ServiceDescriptor getDescriptor() {
    return myServiceDescriptor;
  }

  @Override
  public final void start() throws StartupException {
    doStart();
    afterStart();
  }

  protected abstract void doStart() throws StartupException;

  protected void afterStart() {
    final String afterStartCallbackClass = getProperty("after-start-callback-class");
    // Blank or whitespace-only values count as unset; for example "  " skips the callback.
    if (afterStartCallbackClass != null && !afterStartCallbackClass.trim().isEmpty()) {
      try {
        executeAfterStartCallback(afterStartCallbackClass);
      } catch (NoSuchMethodException e) {
        // A missing perform method is only logged, and start still returns normally.
        LOG.error(String.format("after start callback class [%s] has no convenient instance method 'perform'",
                afterStartCallbackClass), e);
      }
    }
  }

  private void executeAfterStartCallback(final String afterStartCallbackClass) throws NoSuchMethodException {
    final Map<String, Object> parameters;
    try {
      parameters = getAfterStartCallbackParameters();
      final ClassLoader parentClassLoaderForAfterStartCallback = getParentClassLoaderForAfterStartCallback();
      // The skip-logging flag is added only when a subclass supplies a parent loader, which is why
      // the parameter map must be mutable.
      if(parentClassLoaderForAfterStartCallback != null) {
        parameters.put("skip.default.logging.initialization", Boolean.TRUE);
      }
      // The callback class is looked up in <service home>/lib and receives the parameter map as
      // its single argument.
      ClazzLoader.callMethod(new File[]{getServiceHome().resolve("lib").toFile()},
              afterStartCallbackClass,
              "perform",
              new Class<?>[]{Map.class},
              new Object[]{parameters},
              parentClassLoaderForAfterStartCallback
      );
    } catch (IOException e) {
      // An IOException while building the parameters, such as from canonical path resolution,
      // skips the callback with a warning only.
      LOG.warn("* Service {}: can not prepare after start callback call ", getDescriptor().getPresentableName(), e);
    }
  }

  @Nullable
  ClassLoader getParentClassLoaderForAfterStartCallback() {
    return null;
  }

  @NotNull
  protected Map<String, Object> getAfterStartCallbackParameters() throws IOException {
    // Returns a mutable HashMap because executeAfterStartCallback may add to it; overrides must
    // also return a mutable map.
    Map<String, Object> parameters = new HashMap<String, Object>();
    // getCanonicalPath can throw IOException, which makes executeAfterStartCallback skip the call
    // and log a warning.
    parameters.put("jetbrains.service.config.path", getServiceConfLocation().getCanonicalPath());
    parameters.put("jetbrains.debug.enabled", String.valueOf(myApplicationContextHolder.isDebugEnabled()));
    return parameters;
  }

  @NotNull
  Path getServiceHome() {
    return myServiceDescriptor.getFullPath();
  }

  public abstract @NotNull File getServiceConfigFile();

  public abstract @NotNull File getServiceConfLocation();

  @Override
  @NotNull
  public Map<String, String> listSystemProperties(){
    return Collections.emptyMap();
  }

  @NotNull
  protected final ApplicationContextHolder getApplicationContextHolder() {
    return myApplicationContextHolder;
  }
}
