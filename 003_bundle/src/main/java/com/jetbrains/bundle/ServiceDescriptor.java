package com.jetbrains.bundle;

import com.jetbrains.bundle.gzip.GzipSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one installed service. getId is also the last element of its install directory path.
 */
public interface ServiceDescriptor {

  /**
   * @return service name, which is also a last path element of service install directory
   */
  @NotNull
  String getId();

  @NotNull
  String getPresentableName();

  @NotNull
  Path getFullPath();

  boolean isHubService();

  @NotNull
  String getHubServiceName();
  String getHubServiceBelongsTo();

  @NotNull
  List<String> getRunAfterServices();

  @NotNull
  List<String> getRunBeforeServices();

  /**
   * @return command line to start service
   */
  @NotNull
  List<String> getStartCommand();

  /**
   * @return command line to stop service
   */
  @NotNull
  List<String> getStopCommand();

  /**
   * @return command line to obtain service status
   */
  @NotNull
  List<String> getStatusCommand();

  /**
   * @return command line to configure service
   */
  @NotNull
  List<String> getConfigureCommand();

  /**
   * @return command line to list service directories and files
   */
  @NotNull
  List<String> getListCommand();

  @NotNull
  String getContext();

  String getBeforeStartCallbackClass();

  String getAfterStartCallbackClass();

  String getStatusPageContextPath();
  
  boolean isParentFirstClassLoading();
  
  boolean isAnnotationBased();

  boolean isInternal();
  
  // Whether a service provides a servlet container.
  boolean isBundleServiceContainer();

  @NotNull
  Collection<Locale> getSupportedLocales();

  @NotNull
  Collection<String> getAdditionalRedirectUris();

  @NotNull
  String getVersion();

  @NotNull
  String getManufacturer();

  /**
   * May be null, so callers must handle a missing hub application name.
   */
  @Nullable
  String getHubApplicationName();
  
  boolean isWebApp();

  File getLicenseAgreementFile();

  String getLicenseAgreementProductName();
  
  String getLicenseUserName();
  
  String getLicenseKey();

  /**
   * May be null, so callers must handle a missing gzip settings value.
   */
  @Nullable
  GzipSettings getGzipSettings();
}
