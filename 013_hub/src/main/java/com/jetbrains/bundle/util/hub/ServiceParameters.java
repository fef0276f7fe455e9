/*
 * Defines a fixed set of named service parameters. Each one converts between a typed value and a
 * raw string, and copies that value into or out of a ServiceJSON. Concrete parameters are
 * anonymous subclasses of StringParameter or ListOfStringsParameter; those two classes supply
 * toRawValue, restore and default comparison. BaseParameter holds the name and makes
 * alwaysOverwriteHubValue false unless a parameter overrides it. Each parameter also names,
 * through getPartial, the Partial.Service field it touches.
 */
package com.jetbrains.bundle.util.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

import jersey.repackaged.com.google.common.collect.Sets;

import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

import org.jetbrains.annotations.NotNull;

/**
 * Container for a predefined set of service parameters.
 */
public class ServiceParameters {

  /**
   * Plain string parameter: the raw value is the home URL itself, stored and read unchanged.
   */
  public static final ServiceParameter<String> homeUrl = new StringParameter("homeUrl") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setHomeUrl(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getHomeUrl();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.HOME_URL;
    }
  };

  /**
   * The raw form is the URI list joined with the list delimiter, so setting splits the string back
   * into a list and reading joins the service's list.
   */
  public static final ServiceParameter<Iterable<String>> redirectUris = new ListOfStringsParameter("redirectUris") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setRedirectUris(restore(paramValue));
    }

    @Override
    public boolean areEqualRawValues(String o1, String o2) {
      throw new UnsupportedOperationException("This method is not supposed to be called");
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return toRawValue(serviceJSON.getRedirectUris());
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.REDIRECT_URIS;
    }
  };

  public static final ServiceParameter<String> name = new StringParameter("name") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setName(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getName();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.NAME;
    }
  };

  public static final ServiceParameter<String> id = new StringParameter("id") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setId(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getId();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.ID;
    }
  };

  /**
   * Overrides the default so that alwaysOverwriteHubValue reports true; the version and vendor
   * parameters below do the same.
   */
  public static final ServiceParameter<String> applicationName = new StringParameter("applicationName") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setApplicationName(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getApplicationName();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.APPLICATION_NAME;
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return true;
    }
  };

  /**
   * The parameter name here is "version", not "applicationVersion", so the raw name differs from
   * the field name.
   */
  public static final ServiceParameter<String> applicationVersion = new StringParameter("version") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setVersion(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getVersion();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.VERSION;
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return true;
    }
  };

  public static final ServiceParameter<String> applicationVendor = new StringParameter("vendor") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      serviceJSON.setVendor(paramValue);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      return serviceJSON.getVendor();
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.VENDOR;
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return true;
    }
  };

  /**
   * Stored in the service's license settings rather than directly on ServiceJSON, so reading and
   * writing go through LicenseJSON.
   */
  @SuppressWarnings("unused")
  public static ServiceParameter<String> licenseKey = new StringParameter("licenseKey") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      // Reuses the existing LicenseJSON so that other license fields, such as the license name,
      // keep their values; a new one is created only when none is set.
      LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
      if (licenseSettings == null)
        licenseSettings = new LicenseJSON();

      // Only the part before the first dot is stored, for example "KEY1.extra" is stored as "KEY1"
      // and "KEY1" is kept whole; null clears the key.
      licenseSettings.setLicenseKey(paramValue != null ? paramValue.split("\\.")[0] : null);
      serviceJSON.setLicenseSettings(licenseSettings);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      // Returns null when the service has no license settings at all, as well as when the key
      // itself is unset.
      LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
      if (licenseSettings == null)
        return null;
      else
        return licenseSettings.getLicenseKey();
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return true;
    }

    @Override
    public Partial.Service getPartial() {
      // Limits the partial to the license key inside the license settings, not the whole settings
      // object.
      return Partial.Service.LICENSE_SETTINGS(new Partial.License[]{Partial.License.LICENSE_KEY});
    }

    @Override
    public boolean areEqualRawValues(String o1, String o2) {
      // Values count as equal when both are null or identical, or when their parts before the
      // first dot match. For example, "K1.a" and "K1.b" both reduce to "K1" and so compare equal,
      // which matches what setValueToServiceJson stores.
      return Objects.equals(o1, o2) || o1 != null && o2 != null && Objects.equals(o1.split("\\.")[0], o2.split("\\.")[0]);
    }
  };

  /**
   * Shares the license settings object with licenseKey, so both parameters write into the same
   * LicenseJSON.
   */
  @SuppressWarnings("unused")
  public static ServiceParameter<String> licenseUserName = new StringParameter("licenseUserName") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
      if (licenseSettings == null)
        licenseSettings = new LicenseJSON();

      licenseSettings.setLicenseName(paramValue);
      serviceJSON.setLicenseSettings(licenseSettings);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
      if (licenseSettings == null)
        return null;
      else
        return licenseSettings.getLicenseName();
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return true;
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.LICENSE_SETTINGS(new Partial.License[]{Partial.License.LICENSE_NAME});
    }
  };

  /**
   * Maps a list of group ids to the service's viewers, each viewer being a UserGroupJSON that
   * carries only its id.
   */
  @SuppressWarnings("unused")
  public static ListOfStringsParameter headerVisibleGroupIds = new ListOfStringsParameter("headerVisibleGroupIds") {
    @Override
    public void setValueToServiceJson(ServiceJSON serviceJSON, String paramValue) {
      Iterable<String> ids = restore(paramValue);
      ArrayList<AuthorityHolderJSON> groups = new ArrayList<AuthorityHolderJSON>();
      // A null raw value is treated as an empty list, so viewers are set to an empty list rather
      // than left unchanged.
      for (String id : ids != null ? ids : new ArrayList<String>()) {
        UserGroupJSON group = new UserGroupJSON();
        group.setId(id);
        groups.add(group);
      }
      serviceJSON.setViewers(groups);
    }

    @Override
    public boolean areEqualRawValues(String o1, String o2) {
      // Compares the values as sets, so order and duplicates are ignored: "a|||b" equals
      // "b|||a|||a", and null equals an empty set.
      Iterable<String> idsIt1 = restore(o1);
      HashSet<String> ids1 = idsIt1 != null ? Sets.newHashSet(idsIt1) : new HashSet<String>();
      Iterable<String> idsIt2 = restore(o2);
      HashSet<String> ids2 = idsIt2 != null ? Sets.newHashSet(idsIt2) : new HashSet<String>();
      return ids1.equals(ids2);
    }

    @Override
    public String getValueFromServiceJson(ServiceJSON serviceJSON) {
      Iterable<AuthorityHolderJSON> headerVisibleGroups = serviceJSON.getViewers();
      // Collecting into a HashSet drops duplicates and gives no fixed order, so the raw string may
      // differ between calls while areEqualRawValues still treats the results as equal.
      HashSet<String> ids = new HashSet<String>();
      if(headerVisibleGroups != null) {
        for (AuthorityHolderJSON group : headerVisibleGroups) {
          String id = group.getId();
          // Viewers without an id are skipped.
          if (id != null)
            ids.add(id);
        }
      }
      // No viewers, or only viewers without ids, give an empty set, which toRawValue turns into
      // null.
      return toRawValue(ids);
    }

    @Override
    public Partial.Service getPartial() {
      return Partial.Service.HEADER_VISIBLE_GROUPS(new Partial.UserGroup[]{Partial.UserGroup.ID});
    }
  };


  /**
   * Holds the parameter name and the default overwrite policy, which is false.
   */
  public abstract static class BaseParameter<T> implements ServiceParameter<T> {

    private final String name;

    public BaseParameter(@NotNull String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean alwaysOverwriteHubValue() {
      return false;
    }

  }

  /**
   * Here the raw value and the typed value are the same string, so toRawValue and restore pass it
   * through and equality is plain null-safe equality.
   */
  public abstract static class StringParameter extends BaseParameter<String> {

    public StringParameter(@NotNull String name) {
      super(name);
    }

    @Override
    public String toRawValue(String paramValue) {
      return paramValue;
    }

    @Override
    public String restore(String rawValue) {
      return rawValue;
    }

    @Override
    public boolean areEqualRawValues(String o1, String o2) {
      return Objects.equals(o1, o2);
    }
  }

  /**
   * Encodes a list of strings as one raw string, with entries joined by the delimiter.
   */
  public abstract static class ListOfStringsParameter extends BaseParameter<Iterable<String>> {

    /**
     * Entries that themselves contain this sequence cannot be told apart from two entries after a
     * round trip.
     */
    private static final String LIST_ENTRIES_DELIMITER = "|||";

    public ListOfStringsParameter(@NotNull String name) {
      super(name);
    }

    @Override
    public String toRawValue(Iterable<String> paramValue) {
      // For example, ["a","b"] becomes "a|||b". Both null and an empty iterable produce null.
      if(paramValue == null)
        return null;

      StringBuilder sb = new StringBuilder();
      for(String value : paramValue)
        sb.append(value).append(LIST_ENTRIES_DELIMITER);

      if(sb.length() > 0) {
        // delete last delimiter
        sb.delete(sb.length() - LIST_ENTRIES_DELIMITER.length(), sb.length());
        return sb.toString();
      }

      return null;
    }

    @Override
    public Iterable<String> restore(String rawValue) {
      if(rawValue == null)
        return null;

      // Pattern.quote is needed because "|" is regex alternation, and an unquoted "|||" would
      // match the empty string at every position. String.split drops trailing empty strings, so
      // "a|||" restores as ["a"], while "" restores as a single empty entry.
      String[] parties = rawValue.split(Pattern.quote(LIST_ENTRIES_DELIMITER));
      // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
      // remove entries.
      return Arrays.asList(parties);
    }
  }
}
