/*
 * Read-only description of one bundled service: its id, paths, lifecycle commands, start ordering,
 * callbacks, locales, Hub registration data, licensing and compression settings. The Hub and
 * build-time providers read the id, hub flags, owner, internal flag, redirect URIs, names,
 * manufacturer and license key.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.gzip.GzipSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceDescriptor {

  @NotNull
  String getId();

  @NotNull
  String getPresentableName();

  @NotNull
  Path getFullPath();

  boolean isHubService();

  @NotNull
  String getHubServiceName();

  /**
   * May be null. A non-null value names the owning service, whose Hub id and secret this service
   * uses instead of its own.
   */
  String getHubServiceBelongsTo();

  @NotNull
  List<String> getRunAfterServices();

  @NotNull
  List<String> getRunBeforeServices();

  @NotNull
  List<String> getStartCommand();

  @NotNull
  List<String> getStopCommand();

  @NotNull
  List<String> getStatusCommand();

  @NotNull
  List<String> getConfigureCommand();

  @NotNull
  List<String> getListCommand();

  @NotNull
  String getContext();

  String getBeforeStartCallbackClass();

  String getConfigureCallbackClass();

  String getFirstMajorReleaseDate();

  String getAfterStartCallbackClass();

  String getStatusPageContextPath();

  boolean isParentFirstClassLoading();

  boolean isAnnotationBased();

  boolean isInternal();

  boolean isBundleServiceContainer();

  @NotNull
  Collection<Locale> getSupportedLocales();

  @NotNull
  Collection<Locale> getSupportedCommunityLocales();

  /**
   * Never null but may be empty; an empty collection adds no redirect entry.
   */
  @NotNull
  Collection<String> getAdditionalRedirectUris();

  @NotNull
  String getVersion();

  @NotNull
  String getManufacturer();

  @Nullable
  String getHubApplicationName();

  boolean isWebApp();

  File  getLicenseAgreementFile();

  String  getLicenseAgreementProductName();

  String  getLicenseUserName();

  /**
   * A non-null key counts toward the limit of one licensed service when the bundled Hub is not
   * shared externally.
   */
  String  getLicenseKey();

  @Nullable
  GzipSettings getGzipSettings();

  @Nullable
  String getPreCompressedFormats();
}
