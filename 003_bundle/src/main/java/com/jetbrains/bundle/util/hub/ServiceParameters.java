/*
 * Defines named service settings that can be copied between a ServiceJSON and a flat string form.
 * Each constant reads and writes one field of the JSON and converts between its typed value and a
 * single raw string. It also compares two raw strings and names the Partial.Service field that
 * selects it. StringParameter keeps strings unchanged, while ListOfStringsParameter joins entries
 * with "|||" and splits them back. BaseParameter supplies the name and a default of false for
 * alwaysOverwriteHubValue, which applicationName, applicationVersion and applicationVendor
 * override to true.
 */
package com.jetbrains.bundle.util.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import jersey.repackaged.com.google.common.collect.Sets;

import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

import org.jetbrains.annotations.NotNull;

public class ServiceParameters {

    public static final ServiceParameter<String> homeUrl = new StringParameter("homeUrl") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setHomeUrl(value);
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
     * The raw value is the "|||"-joined form; a null raw value is passed to setRedirectUris as
     * null.
     */
    public static final ServiceParameter<Iterable<String>> redirectUris = new ListOfStringsParameter("redirectUris") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setRedirectUris(restore(value));
        }

        @Override
        public boolean areEqualRawValues(String o1, String o2) {
            // Raw values of this parameter cannot be compared, so callers must not ask this
            // parameter whether two raw values are equal.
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
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setName(value);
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
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setId(value);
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

    public static final ServiceParameter<String> applicationName = new StringParameter("applicationName") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setApplicationName(value);
        }

        @Override
        public String getValueFromServiceJson(ServiceJSON serviceJSON) {
            return serviceJSON.getApplicationName();
        }

        @Override
        public Partial.Service getPartial() {
            return Partial.Service.APPLICATION_NAME;
        }

        // Returning true marks this value to be written even when the JSON already holds one,
        // unlike the default false from BaseParameter.
        @Override
        public boolean alwaysOverwriteHubValue() {
            return true;
        }
    };

    /**
     * getName returns "version" here, not the field name applicationVersion.
     */
    public static final ServiceParameter<String> applicationVersion = new StringParameter("version") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setVersion(value);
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
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            serviceJSON.setVendor(value);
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

    public static ServiceParameter<String> licenseKey = new StringParameter("licenseKey") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            // The existing LicenseJSON is updated and set back, so a license name already stored
            // stays; a new one is created only when none exists.
            LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
            if (licenseSettings == null) {
                licenseSettings = new LicenseJSON();
            }

            licenseSettings.setLicenseKey(value);
            serviceJSON.setLicenseSettings(licenseSettings);
        }

        @Override
        public String getValueFromServiceJson(ServiceJSON serviceJSON) {
            LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
            // Missing license settings read as a null key rather than failing.
            if (licenseSettings == null) {
                return null;
            } else {
                return licenseSettings.getLicenseKey();
            }
        }

        @Override
        public Partial.Service getPartial() {
            // The partial selects only the key inside the nested license settings, not the whole
            // license object.
            return Partial.Service.LICENSE_SETTINGS(Partial.License.LICENSE_KEY);
        }
    };

    /**
     * Shares the LicenseJSON handling of licenseKey, so setting both in either order leaves both
     * values in one license object.
     */
    public static ServiceParameter<String> licenseUserName = new StringParameter("licenseUserName") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
            if (licenseSettings == null) {
                licenseSettings = new LicenseJSON();
            }

            licenseSettings.setLicenseName(value);
            serviceJSON.setLicenseSettings(licenseSettings);
        }

        @Override
        public String getValueFromServiceJson(ServiceJSON serviceJSON) {
            LicenseJSON licenseSettings = serviceJSON.getLicenseSettings();
            if (licenseSettings == null) {
                return null;
            } else {
                return licenseSettings.getLicenseName();
            }
        }

        @Override
        public Partial.Service getPartial() {
            return Partial.Service.LICENSE_SETTINGS(Partial.License.LICENSE_NAME);
        }
    };

    public static ListOfStringsParameter headerVisibleGroupIds = new ListOfStringsParameter("headerVisibleGroupIds") {
        @Override
        public void setValueToServiceJson(ServiceJSON serviceJSON, String value) {
            // Each id becomes a UserGroupJSON that carries only its id.
            Iterable<String> ids = restore(value);
            List<UserGroupJSON> groups = new ArrayList<>();
            // a null raw value stands for an empty group list
            if (ids != null) {
                for (String id : ids) {
                    UserGroupJSON group = new UserGroupJSON();
                    group.setId(id);
                    groups.add(group);
                }
            }
            serviceJSON.setHeaderVisibleGroups(groups);
        }

        @Override
        public boolean areEqualRawValues(String o1, String o2) {
            // Both sides are compared as sets, so order and duplicates are ignored and null equals
            // an empty list; for example "a|||b" equals "b|||a|||a".
            Iterable<String> idsIt1 = restore(o1);
            Set<String> ids1 = idsIt1 != null ? Sets.newHashSet(idsIt1) : new HashSet<>();
            Iterable<String> idsIt2 = restore(o2);
            Set<String> ids2 = idsIt2 != null ? Sets.newHashSet(idsIt2) : new HashSet<>();
            return ids1.equals(ids2);
        }

        @Override
        public String getValueFromServiceJson(ServiceJSON serviceJSON) {
            // Ids are collected into a HashSet, so duplicates collapse, null ids are skipped and
            // the joined order is not fixed; with no groups the set is empty and toRawValue
            // returns null.
            Iterable<UserGroupJSON> headerVisibleGroups = serviceJSON.getHeaderVisibleGroups();
            HashSet<String> ids = new HashSet<>();
            if (headerVisibleGroups != null) {
                for (UserGroupJSON group : headerVisibleGroups) {
                    String id = group.getId();
                    if (id != null) {
                        ids.add(id);
                    }
                }
            }
            return toRawValue(ids);
        }

        @Override
        public Partial.Service getPartial() {
            // The partial requests only the id of each header-visible group, which is all
            // getValueFromServiceJson reads.
            return Partial.Service.HEADER_VISIBLE_GROUPS(Partial.UserGroup.ID);
        }
    };


    /**
     * Holds the parameter name given at construction and returned unchanged by getName.
     */
    public static abstract class BaseParameter<T> implements ServiceParameter<T> {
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

    public static abstract class StringParameter extends BaseParameter<String> {

        public StringParameter(@NotNull String name) {
            super(name);
        }

        /**
         * The raw form of a string parameter is the string itself, null included, so toRawValue
         * and restore are inverses.
         */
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
            // Null-safe: two nulls are equal, and a null never equals a non-null value.
            return Objects.equals(o1, o2);
        }
    }

    public static abstract class ListOfStringsParameter extends BaseParameter<Iterable<String>> {

        /**
         * An entry that itself contains this delimiter comes back from restore as several entries.
         */
        private static final String LIST_ENTRIES_DELIMITER = "|||";

        public ListOfStringsParameter(@NotNull String name) {
            super(name);
        }

        /**
         * For example ["a", "b"] becomes "a|||b": each entry is followed by the delimiter, and the
         * last one is removed.
         */
        @Override
        public String toRawValue(Iterable<String> paramValue) {
            if (paramValue == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String value : paramValue) {
                sb.append(value).append(LIST_ENTRIES_DELIMITER);
            }
            // An empty iterable leaves the builder empty and yields null, the same raw form as a
            // null list; a list holding one empty string yields "".
            if (sb.length() > 0) {
                sb.delete(sb.length() - LIST_ENTRIES_DELIMITER.length(), sb.length());
                return sb.toString();
            }
            return null;
        }

        @Override
        public Iterable<String> restore(String rawValue) {
            if (rawValue == null) {
                return null;
            }
            // Pattern.quote is needed because "|" is a regex operator; String.split drops trailing
            // empty entries, so "a|||" restores to ["a"], and Arrays.asList returns a fixed-size
            // list.
            String[] parties = rawValue.split(Pattern.quote(LIST_ENTRIES_DELIMITER));
            return Arrays.asList(parties);
        }
    }
}
