/*
 * Builds a client bound to one Hub URL and one bundle service id and secret, either from a
 * properties set or from explicit arguments, and uses it to get an accounts client for that
 * service. The Hub client itself comes from the HubClientProvider given at construction, which
 * validates and caches it per URL. getBundleHubAccountsClient runs the path on first use: it
 * checks the service, creates it when the Hub is internal and the service is missing, checks
 * again, rejects any status that cannot be used, and then caches the accounts client. Only a
 * successful result is cached, so each failed call starts the whole check again.
 */
package com.jetbrains.bundle.hub_client.util;

import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidationException;
import com.jetbrains.bundle.util.hub.UpdaterHubServiceException;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleHubClient {
    private static final Logger LOG = LoggerFactory.getLogger(BundleHubClient.class);
    private final String myBundleServiceId;
    private final String myBundleServiceSecret;
    /**
     * Null until getBundleHubAccountsClient succeeds once. A thrown exception leaves it null, so
     * the next call repeats the check and the creation attempt.
     */
    private BaseAccountsClient bundleServiceClient = null;
    /**
     * True only for the bundled Hub. This flag alone allows the missing service to be created
     * automatically.
     */
    private boolean isInternalHub;
    private final HubClientProvider myHubClientProvider;
    private final String myHubUrl;

    /**
     * Stores the values without contacting Hub. The Hub client is fetched from the provider only
     * when a method needs it.
     */
    BundleHubClient(@NotNull HubClientProvider hubClientProvider, @NotNull String hubUrl, @NotNull String bundleServiceId, @NotNull String bundleServiceSecret, boolean isInternalHub) {
        myHubClientProvider = hubClientProvider;
        myHubUrl = hubUrl;
        myBundleServiceId = bundleServiceId;
        myBundleServiceSecret = bundleServiceSecret;
        this.isInternalHub = isInternalHub;
    }

    @Nullable
    public static BundleHubClient getBundleHubClient(@NotNull Properties internalServiceProperties) {
        // The bundled Hub counts as present only when "hub" is both reported enabled and listed
        // among the services. With either one missing, the external "hub-url" branch is taken.
        boolean isInternalHubExistsAndEnabled = PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(internalServiceProperties, "hub") &&
                PropertiesBasedConfigurationHelper.getHelper().getServices(internalServiceProperties).contains("hub");
        String hubUrl = internalServiceProperties.getProperty("hub-url");
        String bundleServiceId = internalServiceProperties.getProperty("bundle-hub-service-id");
        String bundleServiceSecret = internalServiceProperties.getProperty("bundle-hub-service-secret");

        // The additional keystore is optional. Without a path nothing is loaded, but the password
        // is still handed to the provider.
        String additionalKeystorePath = internalServiceProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
        String additionalKeystorePassword = internalServiceProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
        KeyStore additionalKeyStore = null;

        if (additionalKeystorePath != null) {
            try {
                additionalKeyStore = KeystoreUtil.loadKeyStoreWithoutServerPrivateKey(additionalKeystorePath, additionalKeystorePassword);
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                // A load failure is only logged. The client is still built, with a null additional
                // keystore passed to HubClientProvider.
                LOG.error("Cannot load additional keystore: " + e.getMessage());
            }
        }

        BundleHubClient bundleHubClient = null;

        // The internal Hub takes priority. An external URL set under BundleProperty.HUB_URL only
        // triggers a warning and is otherwise ignored.
        if (isInternalHubExistsAndEnabled) {
            String externalHubUrl = internalServiceProperties.getProperty(BundleProperty.HUB_URL.getPrefixedName());

            if (externalHubUrl != null) {
                getLogger().warn("Bundled Hub service would be used in spite of external Hub URL is set");
            }

            // The internal URL is derived by the helper from the properties, not read from
            // "hub-url".
            String internalHubUrl = PropertiesBasedConfigurationHelper.getHelper().getInternalHubUrl(internalServiceProperties);

            bundleHubClient = new BundleHubClient(
                    new HubClientProvider(additionalKeyStore, additionalKeystorePassword),
                    internalHubUrl,
                    bundleServiceId,
                    bundleServiceSecret,
                    true
            );

        } else {
            // With no internal Hub and no "hub-url", the factory returns null. For example,
            // properties with the Hub service disabled and no URL give null, so callers must check
            // for it.
            if (hubUrl != null) {
                bundleHubClient = new BundleHubClient(
                        new HubClientProvider(additionalKeyStore, additionalKeystorePassword),
                        hubUrl,
                        bundleServiceId,
                        bundleServiceSecret,
                        false
                );
            }
        }

        return bundleHubClient;
    }

    /**
     * Wraps the arguments as given, with no checks and no network call. Passing in an existing
     * provider lets several clients share its per-URL cache.
     */
    @NotNull
    public static BundleHubClient getBundleHubClient(@NotNull String hubUrl,
                                                     @NotNull String serviceId,
                                                     @NotNull String secret,
                                                     boolean isInternalHub,
                                                     @NotNull HubClientProvider hubClientProvider) {
        return new BundleHubClient(
                hubClientProvider,
                hubUrl,
                serviceId,
                secret,
                isInternalHub
        );
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(BundleHubClient.class);
    }

    /**
     * Builds the accounts client on first call and returns the cached one afterwards. It fetches
     * the validated Hub client, checks the service and, for an internal Hub, creates the service
     * when it is missing. It then checks the usability flag of the status and finally
     * authenticates with the id and secret. Every failure is raised as UpdaterHubServiceException
     * carrying the check result.
     */
    @NotNull
    public BaseAccountsClient getBundleHubAccountsClient() {
        if (bundleServiceClient == null) {
            // This can throw HubUrlValidationException before any service check. The client is
            // also needed for the base URL used in the messages below.
            final HubClient hubClient = getHubClient();
            HubServiceCheckResult checkResult = checkBundleService();

            // CANNOT_CHECK carries null for both flags, so it has to be rejected before the exists
            // and canBeUsed values are read.
            if (checkResult.getStatus() == HubServiceCheckResult.Status.CANNOT_CHECK) {
                throw new UpdaterHubServiceException(
                        "bundle-hub-configurator",
                        String.format("Can check existence of bundle service in Hub (%s)", hubClient.getBaseUrl()),
                        checkResult
                );
            }

            Boolean exists = checkResult.exists();
            // Creation happens only on an internal Hub and only when existence is definitely
            // false, which means NOT_EXISTS. On an external Hub, NOT_EXISTS goes on to the
            // canBeUsed test and is thrown there.
            if (isInternalHub && exists != null && !exists) {
                LOG.debug("Bundle hub service does not exist. Trying to create it...");
                try {
                    // An anonymous service client is used because the bundle service, and so its
                    // credentials, do not exist yet.
                    final ServiceClient clientForServiceCreation = HubUtil.getAnonymousHubServiceClient(hubClient);
                    final ServiceJSON serviceJSON = HubUtil.createEmptyVerifiedService(clientForServiceCreation, myBundleServiceId, myBundleServiceSecret, getBundleServiceName(), Collections.emptyList());
                    Boolean isVerified = serviceJSON.isTrusted();
                    LOG.debug("Bundle hub service was created: serviceId = {}, isVerified = {}", myBundleServiceId, isVerified);
                } catch (Exception e) {
                    // Any creation failure is reported as NOT_EXISTS, with the exception as its
                    // cause.
                    throw new UpdaterHubServiceException(
                            "bundle-hub-configurator",
                            String.format("Bundle hub service does not exists in Hub (%s). Attempt to create it failed: %s", hubClient.getBaseUrl(), e.getMessage()),
                            new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, e)
                    );
                }
                // The earlier result still says NOT_EXISTS, so Hub is asked again. The new result
                // decides usability below.
                checkResult = checkBundleService();
                if (checkResult.getStatus() == HubServiceCheckResult.Status.CANNOT_CHECK) {
                    throw new UpdaterHubServiceException(
                            "bundle-hub-configurator",
                            String.format("Can check existence of bundle service in Hub (%s) after creation", hubClient.getBaseUrl()),
                            checkResult
                    );
                }
            }

            // A null value here would mean CANNOT_CHECK, which has already been rejected. Of the
            // enum's statuses, only EXISTS_VERIFIED has true, so every other status throws. For
            // example, EXISTS_WRONG_SECRET gives false and leads to the message naming the service
            // id.
            Boolean canBeUsed = checkResult.canBeUsed();

            if (canBeUsed != null && !canBeUsed) {
                switch (checkResult.getStatus()) {
                    case NOT_EXISTS: {
                        throw new UpdaterHubServiceException(
                                "bundle-hub-configurator",
                                String.format("Bundle service does not exists in Hub (%s)", hubClient.getBaseUrl()),
                                checkResult
                        );
                    }
                    case EXISTS_WRONG_SECRET: {
                        throw new UpdaterHubServiceException(
                                "bundle-hub-configurator",
                                String.format("Bundle service exists in Hub (%s) with id '%s', but secret is wrong", hubClient.getBaseUrl(), myBundleServiceId),
                                checkResult
                        );
                    }
                    case EXISTS_NOT_VERIFIED: {
                        throw new UpdaterHubServiceException(
                                "bundle-hub-configurator",
                                String.format("Bundle service exists in Hub (%s) with id '%s', but not trusted", hubClient.getBaseUrl(), myBundleServiceId),
                                checkResult
                        );
                    }
                    default:
                        throw new UpdaterHubServiceException(
                                "bundle-hub-configurator",
                                String.format("Can not register or use bundle service in Hub (%s)", hubClient.getBaseUrl()),
                                checkResult
                        );
                }
            }

            // Reached only with EXISTS_VERIFIED. The result is kept for later calls.
            bundleServiceClient = HubUtil.getAccountsClientByIdAndSecret(hubClient, myBundleServiceId, myBundleServiceSecret);
        }
        return bundleServiceClient;
    }

    /**
     * Produces a service name with the current local time and zone, formatted as year-month-day
     * hours:minutes:seconds. Repeated creations therefore get distinct names unless they fall
     * within the same second.
     */
    private String getBundleServiceName() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        final String dateTime = dateFormat.format(new Date());
        return String.format("Temporary installer service (%s)", dateTime);
    }

    @NotNull
    public ServiceClient getBundleHubServiceClient() {
        return getBundleHubAccountsClient().getServiceClient();
    }

    /**
     * Deletes through the Hub client directly, without the service check. It does not clear the
     * cached bundleServiceClient.
     */
    public void deleteBundleHubService() {
        HubUtil.deleteHubService(getHubClient(), myBundleServiceId, myBundleServiceSecret);
    }

    @NotNull
    private HubServiceCheckResult checkBundleService() {
        return HubUtil.checkService(getHubClient(), myBundleServiceId, myBundleServiceSecret);
    }

    public boolean isInternalHub() {
        return isInternalHub;
    }

    @NotNull
    public HubClient getHubClient() throws HubUrlValidationException {
        return myHubClientProvider.getHubClient(myHubUrl);
    }

    public String getHubUrl() {
        return myHubUrl;
    }

    public String getBundleServiceId() {
        return myBundleServiceId;
    }

    public String getBundleServiceSecret() {
        return myBundleServiceSecret;
    }
}
