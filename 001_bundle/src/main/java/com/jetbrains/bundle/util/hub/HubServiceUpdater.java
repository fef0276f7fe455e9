/*
 * Reconciles the bundle's Hub configuration with the actual state of a Hub server: it makes sure
 * each configured service exists in Hub, is verified and has the configured secret, then pushes
 * changed service attributes. The old properties (what was last applied) and the new properties
 * (the desired configuration) are compared against the values read from Hub. This decides whether
 * a difference is a fresh configuration change that may be written, or a manual edit in Hub that
 * should be kept. update() is the single entry point and runs the steps in a fixed order. The
 * steps share rootGroupId, which the first step that reaches Hub fills in and later steps read.
 * The result is a Properties object recording what was applied, so the next run sees no
 * difference.
 */
package com.jetbrains.bundle.util.hub;

import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.hub_client.util.HubServiceCheckResult;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import jersey.repackaged.com.google.common.collect.Sets;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.resource.ErrorHelper;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * It verifies Hub services used in bundle and updates their configuration to
 * match the current one that was provided in bundle configuration.
 *
 */
public class HubServiceUpdater {
    /**
     * Instance logger named after the runtime class.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Desired configuration; every value pushed to Hub is read from here.
     */
    private final Properties newHubProperties;
    /**
     * Configuration recorded by the previous run, used as the baseline to tell configuration
     * changes apart from edits made directly in Hub.
     */
    private final Properties oldHubProperties;
    private final BundleHubClient bundleHubClient;
    /**
     * Read once from the new properties; when true, getHubChangedParameters also pushes the Hub
     * service's own license key and user name.
     */
    private boolean hubInIntegrationMode; // Hub is used by external services
    /**
     * Id of Hub's root user group, filled lazily: by updateHubInfo for an internal Hub, otherwise
     * by the first service handled in updateServicesInfoInHub. Stays null if Hub returns no root
     * group, which turns off the header-visible-groups default.
     */
    private String rootGroupId;

    public HubServiceUpdater(Properties oldHubProperties, Properties newHubProperties, @NotNull BundleHubClient bundleHubClient) {
        this.oldHubProperties = oldHubProperties;
        this.newHubProperties = newHubProperties;
        this.bundleHubClient = bundleHubClient;
        // Boolean.valueOf yields false for a missing or non-"true" value, so integration mode is
        // off unless explicitly enabled.
        this.hubInIntegrationMode = Boolean.valueOf(newHubProperties.getProperty("bundle.hub-used-by-external-services"));
    }
    /**
     * Uses current configuration properties to verify all Hub services are correctly used by bundle.
     * If there are differences between services configuration and value in configuration, updates them in Hub.
     *
     * @return Updated configuration properties that should persist in the bundle to prevent
     * further unnecessary updates.
     */
    @NotNull
    public Properties update() {
        // The old properties become defaults, not copied entries: setProperty writes only into the
        // new object, while getProperty on it still falls back to the old value for keys this run
        // never touches.
        final Properties expectedHubProperties = new Properties(oldHubProperties);
        try {
            // hub-reset forces configured values to overwrite values edited in Hub; a missing
            // property means false.
            final boolean reset = Boolean.valueOf(newHubProperties.getProperty("hub-reset"));
            // Must run first: for an internal Hub it sets rootGroupId, which the per-service
            // parameter building later relies on.
            updateHubInfo(expectedHubProperties, reset);
            List<String> hubServices = getHubServices(newHubProperties);
            // Services must exist and accept their secret before the next step, because that step
            // logs in to Hub with each service's own id and secret.
            final Set<String> createdServices = ensureCreatedAndVerified(hubServices);
            updateServicesInfoInHub(expectedHubProperties, createdServices, hubServices);
            // The guest account is only managed when Hub is the bundle's internal one.
            if (bundleHubClient.isInternalHub()) {
                updateGuestUserBanStatus(expectedHubProperties, reset);
            }
        } catch (Throwable t) {
            // The throwable is logged here and rethrown unchanged, so callers still see the
            // original exception type.
            LOG.error("Cannot update services information in Hub", t);
            throw t;
        } finally {
            // Cleanup runs on success and on failure alike, so the bundle's own Hub service is
            // removed even when an earlier step threw.
            if (bundleHubClient.isInternalHub()) {
                bundleHubClient.deleteBundleHubService();
            }
        }
        return expectedHubProperties;
    }

    @NotNull
    private Set<String> ensureCreatedAndVerified(List<String> hubServices) {
        final Set<String> createdServices = new HashSet<String>();
        // Runs in configuration order and stops at the first service that fails, so services later
        // in the list are not checked on that run.
        for (String serviceIdInBundle: hubServices) {
            String serviceBelongsTo = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-belongs-to");
            // A service that belongs to another one has no Hub registration of its own; its
            // redirect URIs are merged into the owner's (see getRedirectionUris).
            if (serviceBelongsTo != null) {
                LOG.debug("Skip creating service {} since it belongs to another hub service {}", serviceIdInBundle, serviceBelongsTo  );
                continue;
            }

            String serviceIdInHub = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-id");
            String serviceSecret = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-secret");
            if (serviceIdInHub != null && serviceSecret != null) {
                // The check client logs in with the service's own credentials, so a wrong secret
                // shows up in the check result rather than as an exception here.
                final BaseAccountsClient accountsClientForCheck = HubUtil.getAccountsClientByIdAndSecret(
                        bundleHubClient.getHubClient(), serviceIdInHub, serviceSecret
                );
                HubServiceCheckResult checkResult = HubUtil.checkService(accountsClientForCheck);
                // CANNOT_CHECK means Hub could not be asked at all; it is reported as NOT_EXISTS
                // with the original cause attached.
                if (checkResult.getStatus() == HubServiceCheckResult.Status.CANNOT_CHECK) {
                    final Throwable t = checkResult.getCause();
                    throw new UpdaterHubServiceException(serviceIdInBundle,
                            addExtraDetails(t, String.format(
                                    "Cannot check existence of service for '%s' in Hub (%s): %s",
                                    serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl(), t.getMessage())),
                            new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, t)
                    );
                }
                Boolean exists = checkResult.exists();
                // A null answer means existence is unknown; creation is then skipped and the
                // canBeUsed check below decides.
                if (exists != null && !exists) {
                    // Creation is allowed for an internal Hub, or for an external Hub when the old
                    // properties have no "id" for this service, i.e. it was never set up before.
                    // An external-Hub service that was known before and is now gone is treated as
                    // an error instead of being silently recreated.
                    final boolean creationNeeded = bundleHubClient.isInternalHub() ||
                            PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(oldHubProperties, serviceIdInBundle, "id") == null;
                    if (!creationNeeded) {
                        throw new UpdaterHubServiceException(serviceIdInBundle,
                                String.format(
                                        "Service for '%s' with id '%s' does not exists in External Hub (%s). Perhaps it was deleted manually?",
                                        serviceIdInBundle, serviceIdInHub, bundleHubClient.getHubClient().getBaseUrl()),
                                new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, null)
                        );
                    }
                    LOG.debug("Hub service for {} does not exist. Trying to create it...", serviceIdInBundle);
                    try {
                        // The client used depends on the Hub kind; see
                        // getServiceClientForCreation.
                        ServiceClient clientForServiceCreation = getServiceClientForCreation();
                        String serviceLicenseName = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "license-user-name");
                        String serviceLicenseKey = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "license-key");
                        String serviceName = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-name");
                        String serviceApplicationName = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-application-name");
                        String serviceManufacturer = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "manufacturer");
                        String serviceVersion = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, serviceIdInBundle, "version");
                        // The service is created already verified and with the configured secret,
                        // so the check below should report it usable without the update branch.
                        ServiceJSON serviceJSON = HubUtil.createEmptyVerifiedService(clientForServiceCreation, serviceIdInHub, serviceSecret, serviceName, serviceLicenseName, serviceLicenseKey, serviceApplicationName, serviceManufacturer,
                                serviceVersion, Collections.<String>emptyList());
                        // Records the id Hub returned; updateServicesInfoInHub looks up the
                        // configured hub-service-id in this set to force a full write for new
                        // services.
                        createdServices.add(serviceJSON.getId());
                        LOG.debug("Hub service for {} was created: {}", serviceIdInBundle, serviceIdInHub);
                    } catch (Exception e) {
                        throw new UpdaterHubServiceException(serviceIdInBundle,
                                addExtraDetails(e, String.format(
                                        "Service for '%s' does not exists in Hub (%s). Attempt to create it failed: %s",
                                        serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl(), e.getMessage()
                                )),
                                new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, e)
                        );
                    }
                    // Re-checks with the same service credentials so that the canBeUsed test below
                    // judges the newly created service, not the stale "not exists" result.
                    checkResult = HubUtil.checkService(accountsClientForCheck);
                    if (checkResult.getStatus() == HubServiceCheckResult.Status.CANNOT_CHECK) {
                        final Throwable t = checkResult.getCause();
                        throw new UpdaterHubServiceException(serviceIdInBundle, addExtraDetails(t,
                                String.format(
                                        "Cannot check existence of service for '%s' in Hub (%s) after creation: %s",
                                        serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl(), t.getMessage())
                                ),
                                new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, t)
                        );
                    }
                }
                Boolean canBeUsed = checkResult.canBeUsed();
                // A null answer is treated as usable and falls through to the success log.
                if (canBeUsed != null && !canBeUsed) {
                    switch (checkResult.getStatus()) {
                        case EXISTS_NOT_VERIFIED:
                        // Both states are repaired the same way: the secret is overwritten with
                        // the configured one and the service is marked trusted, using the bundle's
                        // own Hub service client rather than the service's credentials, which may
                        // not work yet. No re-check follows the repair.
                        case EXISTS_WRONG_SECRET:
                            try {
                                LOG.debug("Hub service for '{}' not verified or have wrong secret. Trying to update it...", serviceIdInBundle);
                                ServiceClient clientForServiceUpdate = bundleHubClient.getBundleHubServiceClient();
                                updateSecretAndMakeVerifiedService(clientForServiceUpdate, serviceIdInBundle, serviceIdInHub, serviceSecret);
                            } catch (Exception e) {
                                throw new UpdaterHubServiceException(serviceIdInBundle,
                                        addExtraDetails(e, String.format(
                                                "Service for '%s' not verified or have wrong secret in Hub (%s). Attempt to update it failed: %s",
                                                serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl(), e.getMessage()
                                        )),
                                        new HubServiceCheckResult(checkResult.getStatus(), e)
                                );
                            }
                            break;
                        // Reached when the service still does not exist, for example because the
                        // first check returned a non-null "cannot use" result without a definite
                        // "does not exist".
                        case NOT_EXISTS:
                            throw new UpdaterHubServiceException(serviceIdInBundle,
                                    String.format(
                                            "Service for '%s' does not exists in Hub (%s)",
                                            serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl()),
                                    checkResult
                            );
                        // Any other status means the service exists but cannot be repaired here.
                        default:
                            throw new UpdaterHubServiceException(serviceIdInBundle,
                                    String.format(
                                            "Can not register or use service for '%s' in Hub (%s)",
                                            serviceIdInBundle, bundleHubClient.getHubClient().getBaseUrl()),
                                    checkResult
                            );
                    }
                }
                LOG.debug("Hub service for {} exists and verified: {}", serviceIdInBundle, serviceIdInHub);
            } else throw new IllegalStateException(String.format(
                    "Service id or secret not specified for service '%s'. Property %s or/and %s is not set",
                    serviceIdInBundle, "hub-service-id", "hub-service-secret"));
        }
        return createdServices;
    }

    /**
     * Adds the message of Hub's error body to the text when the failure is a JAX-RS
     * WebApplicationException; any other throwable leaves the message as it is.
     */
    private String addExtraDetails(Throwable t, String message) {
        if (t instanceof WebApplicationException) {
            WebApplicationException wae = (WebApplicationException) t;
            message += " Details: " + ErrorHelper.INSTANCE.readError(wae).getMessage();
        }
        return message;
    }

    /**
     * Only an internal Hub is updated here. Its own service entry is reached through the id taken
     * from the OAuth scope and edited through the bundle's Hub service client, under the bundle id
     * "hub".
     */
    private void updateHubInfo(@NotNull Properties expectedHubProperties, boolean reset) {
        if (!bundleHubClient.isInternalHub()) {
            return;
        }
        BaseAccountsClient accountsClient = bundleHubClient.getBundleHubAccountsClient();
        // Fetched before building parameters, because getHubChangedParameters offers rootGroupId
        // as the default for header-visible groups.
        rootGroupId = getRootGroupId(accountsClient);

        String hubServiceIdInHub = bundleHubClient.getHubClient().getOAuthClient().getHubScope();
        Map<ServiceParameter, String> changedServiceParameters = getHubChangedParameters(hubServiceIdInHub);
        compareAndUpdateParameters(expectedHubProperties, changedServiceParameters, hubServiceIdInHub, "hub", bundleHubClient.getBundleHubServiceClient(), reset);
    }

    /**
     * Sets whether the guest user is banned from the allow-anonymous-access property, but only
     * during a clean installation or a forced reset. On ordinary runs a ban status set by hand in
     * Hub is left as it is and the expected properties are not touched.
     */
    private void updateGuestUserBanStatus(@NotNull Properties expectedHubProperties, boolean reset) {
        final boolean isCleanInstallationInProgress = PropertiesBasedConfigurationHelper.getHelper().isCleanInstallation(newHubProperties);
        //don't overwrite manually set Ban Guest status
        if (reset || isCleanInstallationInProgress) {
            UserClient userClient = bundleHubClient.getBundleHubAccountsClient().getUserClient();
            // A guest answer with no id is handled like a missing guest: the method returns
            // without recording anything.
            UserJSON guestUserInfo = userClient.guest(null);

            //return if guest user does not exist
            if (guestUserInfo == null || guestUserInfo.getId() == null) return;

            final Boolean isGuestBanned = guestUserInfo.isBanned();
            // An unknown ban status is skipped and nothing is recorded.
            if (isGuestBanned != null) {
                final Boolean currentGuestUserIsAllowed = !isGuestBanned;

                final String newAllowAnonymousAccessString = newHubProperties.getProperty(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getPrefixedName());
                // A missing property means anonymous access is allowed. Example: property absent
                // and guest currently banned gives newAllowAnonymousAccess true and
                // currentGuestUserIsAllowed false, so the guest is unbanned.
                Boolean newAllowAnonymousAccess = newAllowAnonymousAccessString == null || Boolean.valueOf(newAllowAnonymousAccessString);
                final boolean valueDiffers = !Objects.equals(newAllowAnonymousAccess, currentGuestUserIsAllowed);
                if (valueDiffers) {
                    guestUserInfo.setBanned(!newAllowAnonymousAccess);
                    userClient.updateUser(guestUserInfo.getId(), guestUserInfo);
                }

                // Recorded even when no update was sent, so the applied value is stored whatever
                // Hub already had.
                expectedHubProperties.setProperty(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getPrefixedName(),
                        Boolean.toString(newAllowAnonymousAccess));
            }
        }
    }

    /**
     * Builds the desired attributes of Hub's own service entry. An empty map means "nothing to
     * do"; otherwise the map always also holds the id entry that compareAndUpdateParameters
     * requires.
     */
    private Map<ServiceParameter, String> getHubChangedParameters(String hubServiceIdInHub) {
        Map<ServiceParameter, String> serviceParameters = new HashMap<ServiceParameter, String>();
        // Defensive duplicate of the caller's internal-Hub guard.
        if (!bundleHubClient.isInternalHub()) {
            return Collections.emptyMap();
        }
        if (hubInIntegrationMode) {
            addParameterIfNotNull("hub", serviceParameters, "license-key", ServiceParameters.licenseKey);
            addParameterIfNotNull("hub", serviceParameters, "license-user-name", ServiceParameters.licenseUserName);
        }
        // The root group is proposed as the header-visible group only when the old properties hold
        // no value for it. After one run records it, it is never proposed again, so later changes
        // in Hub are left alone.
        if (rootGroupId != null) {
            String oldHeaderVisibleGroupIds = getOldHubConfigValue("hub", ServiceParameters.headerVisibleGroupIds.getName());
            if (oldHeaderVisibleGroupIds == null) {
                serviceParameters.put(ServiceParameters.headerVisibleGroupIds, rootGroupId);
            }
        }
        if (!serviceParameters.isEmpty()) {
            // The id entry is added only when some other parameter exists, so an empty result
            // really means no work.
            serviceParameters.put(ServiceParameters.id, hubServiceIdInHub);
            return serviceParameters;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reads the current values of only the listed fields from Hub, builds a partial ServiceJSON
     * holding the values that may be written, and sends one update if any were set. For every
     * parameter, whether written or not, the new value is recorded in expectedHubProperties under
     * the service's prefixed key. That makes the next run's old value equal to this configuration.
     */
    private void compareAndUpdateParameters(@NotNull Properties expectedHubProperties, Map<ServiceParameter, String> changedServiceParameters, String serviceIdInHub, String serviceIdInBundle, ServiceClient serviceClient, boolean reset) {
        // Maps from getServiceChangedParameters and getHubChangedParameters are either empty or
        // contain the id entry, so this guard skips exactly the "no work" case.
        if (!changedServiceParameters.isEmpty() && changedServiceParameters.containsKey(ServiceParameters.id)){
            LOG.debug("Hub information for service {} ({}) changed in new configuration. Update may be needed", serviceIdInBundle, serviceIdInHub);
            final boolean isCleanInstallationInProgress = PropertiesBasedConfigurationHelper.getHelper().isCleanInstallation(newHubProperties);
            Set<Partial.Service> fieldsSet = new HashSet<Partial.Service>();
            for (ServiceParameter parameter : changedServiceParameters.keySet()) {
                fieldsSet.add(parameter.getPartial());
            }
            // Asks Hub only for the fields being compared, which keeps the read small.
            FieldPartial<Partial.Service> fields = new FieldPartial<Partial.Service>(fieldsSet);
            ServiceJSON currentServiceJSON = serviceClient.getService(serviceIdInHub, fields);
            ServiceJSON newServiceJSON = new ServiceJSON();
            // The update body always carries the id, so even an update of a single field names the
            // target service.
            newServiceJSON.setId(changedServiceParameters.get(ServiceParameters.id));
            boolean needToUpdate = false;
            for (ServiceParameter parameter : changedServiceParameters.keySet()) {
                String newValue = changedServiceParameters.get(parameter);
                String oldValue = getOldHubConfigValue(serviceIdInBundle, parameter.getName());
                String currentValue = parameter.getValueFromServiceJson(currentServiceJSON);
                // Redirect URIs are merged as sets rather than compared as raw values; see
                // updateRedirectUrisIfNeeded.
                if (ServiceParameters.redirectUris.equals(parameter)) {
                    needToUpdate |= updateRedirectUrisIfNeeded(currentServiceJSON, newServiceJSON, newValue, oldValue);
                } else {
                    // A difference between the last applied value and Hub's current value means
                    // someone changed it directly in Hub.
                    final boolean changedInHub = !parameter.areEqualRawValues(oldValue, currentValue);
                    // such parameters overwrite values changed in Hub
                    final boolean overwriteHubValue = newValue != null && parameter.alwaysOverwriteHubValue();
                    final boolean valueDiffers = !parameter.areEqualRawValues(newValue, currentValue);
                    // Example: old "A", Hub "B", new "C" means the value differs and was changed
                    // in Hub, so it is written only during a clean install, on reset, or for a
                    // parameter that always overwrites. With old "A", Hub "A", new "C" it is
                    // written because Hub was not edited.
                    boolean canUpdateProperty = valueDiffers &&
                            (isCleanInstallationInProgress ||
                                    reset ||
                                    overwriteHubValue ||
                                    !changedInHub);
                    // Reports a manual Hub edit that is being kept, masking the license key in
                    // both values.
                    if (valueDiffers && changedInHub && !canUpdateProperty) {
                        LOG.info(
                                "Property '{}' of service {} was changed on Hub to value '{}' (see service with id={}). " +
                                        "Current configuration assumes it should be '{}', but will not overwrite current value.",
                                parameter.getName(), serviceIdInBundle,
                                getScreenedValue(parameter, currentValue),
                                serviceIdInHub,
                                getScreenedValue(parameter, newValue)
                        );
                    }
                    // The id is always copied into the body whatever the comparison says.
                    if (canUpdateProperty || ServiceParameters.id.equals(parameter)) {
                        parameter.setValueToServiceJson(newServiceJSON, newValue);
                        needToUpdate = true;
                    }
                }
                expectedHubProperties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceIdInBundle, parameter.getName()), newValue);
            }
            if (needToUpdate) {
                serviceClient.updateService(serviceIdInHub, newServiceJSON);
                LOG.debug("Hub information for service {} ({}) was updated: {}", serviceIdInBundle, serviceIdInHub, newServiceJSON);
            }
        }
    }

    @Nullable
    private String getScreenedValue(@NotNull ServiceParameter parameter, String value) {
        // Masks only the license key, and only when it has a value; every other value is logged as
        // it is.
        return ServiceParameters.licenseKey.equals(parameter) && value != null ? "*******" : value;
    }

    /**
     * Compares sets and returns whether an update is needed. An update happens only when Hub lacks
     * some of the new URIs; extra URIs in Hub alone never trigger one. The result keeps URIs added
     * by hand in Hub. Example: current {a,b,c}, old {a,b}, new {a,d}: d is missing, so the result
     * is {a,b,c} minus {a,b} = {c}, plus {a,d} = {a,c,d}.
     */
    private boolean updateRedirectUrisIfNeeded(ServiceJSON currentServiceJSON, ServiceJSON newServiceJSON, String newValue, String oldValue) {
        Iterable<String> currentIt = currentServiceJSON.getRedirectUris();
        // A null list from Hub or from restore is treated as an empty set, so the merge below
        // never works on null.
        HashSet<String> currentRedirectUris = currentIt != null ? Sets.newHashSet(currentIt) : new HashSet<String>();
        Iterable<String> newValuesIt = ServiceParameters.redirectUris.restore(newValue);
        HashSet<String> newRedirectUris = newValuesIt != null ? Sets.newHashSet(newValuesIt) : new HashSet<String>();
        boolean valueDiffers = !currentRedirectUris.containsAll(newRedirectUris);
        if (valueDiffers) {
            Iterable<String> oldValuesIt = ServiceParameters.redirectUris.restore(oldValue);
            HashSet<String> oldValuesRedirectUris = oldValuesIt != null ? Sets.newHashSet(oldValuesIt) : new HashSet<String>();
            HashSet<String> resultedRedirectUris = new HashSet<String>(currentRedirectUris);
            // Removes only the URIs that the previous configuration added; URIs that came from
            // elsewhere survive.
            resultedRedirectUris.removeAll(oldValuesRedirectUris);
            resultedRedirectUris.addAll(newRedirectUris);
            newServiceJSON.setRedirectUris(resultedRedirectUris);
            return true;
        }
        return false;
    }

    /**
     * Pushes the changed attributes of every configured Hub service, each through a client that
     * logs in with that service's own id and secret. This is why ensureCreatedAndVerified must
     * have run first.
     */
    private void updateServicesInfoInHub(@NotNull Properties expectedHubProperties, Set<String> createdServices, List<String> hubServices) {
        // Read again from the new properties; update() reads the same key the same way.
        boolean reset = Boolean.valueOf(newHubProperties.getProperty("hub-reset"));
        LOG.debug("Force Hub update is set to: {}", reset);
        for (String serviceIdInBundle : hubServices) {
            LOG.debug("Check changes in Hub information for service {}", serviceIdInBundle);
            String serviceIdInHub = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-id");
            String serviceSecret = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(newHubProperties, serviceIdInBundle, "hub-service-secret");
            HubClient hubClient = bundleHubClient.getHubClient();
            ServiceClient serviceClient = HubUtil.getServiceClientByIdAndSecret(hubClient, serviceIdInHub, serviceSecret);
            // For an external Hub, updateHubInfo returned early, so the root group is fetched here
            // using the first service's credentials and then reused for all the others.
            if (rootGroupId == null) {
                rootGroupId = getRootGroupId(HubUtil.getAccountsClientByIdAndSecret(hubClient, serviceIdInHub, serviceSecret));
            }
            Map<ServiceParameter, String> changedServiceParameters = getServiceChangedParameters(serviceIdInBundle);
            // A service created during this run is treated like a reset: every configured value
            // overwrites whatever Hub reports, since there are no earlier values to protect.
            compareAndUpdateParameters(expectedHubProperties, changedServiceParameters, serviceIdInHub, serviceIdInBundle, serviceClient, reset || createdServices.contains(serviceIdInHub));
        }
    }

    private String getRootGroupId(BaseAccountsClient accountsClient) {
        // Requests only the id field of the root group.
        UserGroupJSON groupJSON = accountsClient.getUserGroupClient().root(new FieldPartial<Partial.UserGroup>(Partial.UserGroup.ID));
        if (groupJSON != null) return groupJSON.getId();
        return null;
    }

    /**
     * Sends a partial ServiceJSON holding only the id, the new secret and trusted=true, so no
     * other attribute of the service is changed.
     */
    private void updateSecretAndMakeVerifiedService(ServiceClient serviceClient, @NotNull String serviceIdInBundle, @NotNull String serviceIdInHub, @NotNull String serviceSecret) {
        ServiceJSON serviceJSON = new ServiceJSON();
        serviceJSON.setId(serviceIdInHub);
        serviceJSON.setSecret(serviceSecret);
        serviceJSON.setTrusted(true);
        serviceClient.updateService(serviceIdInHub, serviceJSON);
        LOG.debug("Hub service for '{}' updated: {}", serviceIdInBundle, serviceIdInHub);
    }

    @NotNull
    private static List<String> getHubServices(@NotNull Properties properties) {
        Collection<String> services = PropertiesBasedConfigurationHelper.getHelper().getServices(properties);
        List<String> hubServices = new ArrayList<String>();
        for (String serviceId: services) {
            if (!"hub".equals(serviceId) && PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, serviceId, "hub-service-id") != null) {
                hubServices.add(serviceId);
            }
        }
        return hubServices;
    }

    @NotNull
    private Map<ServiceParameter, String> getServiceChangedParameters(String service) {
        String serviceBelongsTo = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, "hub-service-belongs-to");
        if (serviceBelongsTo != null) {
            LOG.info("Not adding service {} since it belongs to another hub service {}", service, serviceBelongsTo);
            return Collections.emptyMap();
        }

        String newServiceIdInHub = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, "hub-service-id");
        if (newServiceIdInHub == null) {
            LOG.info("Not adding service {} since its ID in Hub is not specified", service);
            return Collections.emptyMap();
        }

        String newServiceSecret = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, "hub-service-secret");
        if (newServiceSecret == null) {
            LOG.info("Not adding service {} since its SECRET in Hub is not specified", service);
            return Collections.emptyMap();
        }

        Map<ServiceParameter, String> serviceParameters = new HashMap<ServiceParameter, String>();

        String newServiceUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, "base-url");
        // Without a new base URL no home URL or redirect URIs are proposed, so the values Hub
        // already has stay untouched.
        if (newServiceUrl == null) {
            String oldServiceUrl = getOldHubConfigValue(service, ServiceParameters.homeUrl.getName());
            if (oldServiceUrl == null) {
                LOG.info("Not adding service {} since its BASE URL is not specified", service);
                return Collections.emptyMap();
            }
        } else {
            serviceParameters.put(ServiceParameters.homeUrl, newServiceUrl);
            // Redirect URIs cover this service and every service that belongs to it, encoded to
            // one raw string so they can be compared against the recorded old value.
            List<String> redirectUris = getRedirectionUris(newHubProperties, service);
            serviceParameters.put(ServiceParameters.redirectUris, ServiceParameters.redirectUris.toRawValue(redirectUris));
        }

        String newServiceName = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, "hub-service-name");
        if (newServiceName == null) {
            String oldServiceName = getOldHubConfigValue(service, ServiceParameters.name.getName());
            if (oldServiceName == null) {
                LOG.info("Not adding service {} since its name is not specified", service);
                return Collections.emptyMap();
            }
        } else {
            serviceParameters.put(ServiceParameters.name, newServiceName);
        }

        addParameterIfNotNull(service, serviceParameters, "hub-service-application-name", ServiceParameters.applicationName);
        addParameterIfNotNull(service, serviceParameters, "manufacturer", ServiceParameters.applicationVendor);
        addParameterIfNotNull(service, serviceParameters, "version", ServiceParameters.applicationVersion);
        addParameterIfNotNull(service, serviceParameters, "license-key", ServiceParameters.licenseKey);
        addParameterIfNotNull(service, serviceParameters, "license-user-name", ServiceParameters.licenseUserName);

        // Same rule as for Hub's own entry: the root group is proposed only when no old value is
        // recorded for this service.
        if (rootGroupId != null) {
            String oldHeaderVisibleGroupIds = getOldHubConfigValue(service, ServiceParameters.headerVisibleGroupIds.getName());
            if (oldHeaderVisibleGroupIds == null) {
                serviceParameters.put(ServiceParameters.headerVisibleGroupIds, rootGroupId);
            }
        }

        if (!serviceParameters.isEmpty()) {
            // Always true at this point, because earlier branches either added a parameter or
            // returned; the id entry is what compareAndUpdateParameters checks for.
            serviceParameters.put(ServiceParameters.id, newServiceIdInHub);
            return serviceParameters;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reads from the new properties only; an absent property leaves the map unchanged, so that
     * attribute is neither compared nor recorded.
     */
    private void addParameterIfNotNull(String service, Map<ServiceParameter, String> serviceParameters, String propertyName, ServiceParameter<String> parameter) {
        String value = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(newHubProperties, service, propertyName);
        if (value != null) {
            serviceParameters.put(parameter, value);
        }
    }

    /**
     * Looks up the value recorded by the previous run under the same prefixed key that
     * compareAndUpdateParameters writes into the expected properties.
     */
    private String getOldHubConfigValue(String serviceId, String parameterName) {
        return oldHubProperties.getProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, parameterName));
    }

    /**
     * Combines the main service's URIs with those of all its sub-services, in that order.
     * Duplicates are kept here; the set handling in updateRedirectUrisIfNeeded removes them.
     */
    private static List<String> getRedirectionUris(Properties properties, String service) {
        List<String> mainServiceRedirectUris = getRedirectUrisForService(properties, service);
        List<String> allRedirectUris = new ArrayList<String>(mainServiceRedirectUris);
        List<String> subServices = getSubServices(properties, service, PropertiesBasedConfigurationHelper.getHelper().getServices(properties));
        for (String subService : subServices) {
            List<String> subServiceRedirectUris = getRedirectUrisForService(properties, subService);
            allRedirectUris.addAll(subServiceRedirectUris);
        }
        return allRedirectUris;
    }

    @NotNull
    private static List<String> getRedirectUrisForService(Properties properties, String service) {
        String serviceBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, service, "base-url");
        if (serviceBaseUrl == null) {
            return Collections.emptyList();
        }
        List<String> redirectUris = new ArrayList<String>(getWithLocalHostSynonyms(serviceBaseUrl, properties));

        String serviceAdditionalRedirectUrisAsString = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, service, "hub-additional-redirectUris");
        if (serviceAdditionalRedirectUrisAsString != null) {
            // Values are split on single spaces.
            List<String> parsedRedirectUris = Arrays.asList(serviceAdditionalRedirectUrisAsString.split(" "));
            List<String> serviceAdditionalRedirectUris = new ArrayList<String>();
            // every additional uri is appended to every base uri
            for (String baseUri : redirectUris) {
                for (String serviceAdditionalUri : parsedRedirectUris) {
                        serviceAdditionalRedirectUris.add(
                                UrlUtil.ensureEndsWithSlash(baseUri) + UrlUtil.ensureStartsWithoutSlash(serviceAdditionalUri)
                        );
                }
            }
            redirectUris.addAll(serviceAdditionalRedirectUris);
        }
        return redirectUris;
    }

    @NotNull
    private static List<String> getSubServices(@NotNull Properties properties, @NotNull String mainService, @NotNull Collection<String> allServices) {
        List<String> belongingServices = new ArrayList<String>();
        for (String service : allServices) {
            String serviceBelongsTo = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, service, "hub-service-belongs-to");
            if (serviceBelongsTo != null && serviceBelongsTo.equals(mainService)) {
                belongingServices.add(service);
            }
        }
        return belongingServices;
    }

    @NotNull
    private static Collection<String> getWithLocalHostSynonyms(@NotNull String serviceUrl, @NotNull Properties properties) {
        // Delegates to SystemUtil with the flag set to true, resolving against the given
        // properties.
        return SystemUtil.getWithLocalHostSynonyms(serviceUrl, properties, true);
    }

    /**
     * An internal Hub accepts creation through an anonymous client built on the Hub client. An
     * external Hub is reached through the bundle's Hub service client instead.
     */
    private ServiceClient getServiceClientForCreation() {
        if (bundleHubClient.isInternalHub()) {
            return HubUtil.getAnonymousHubServiceClient(bundleHubClient.getHubClient());
        } else {
            return bundleHubClient.getBundleHubServiceClient();
        }
    }
}
