/*
 * Wraps HubClient calls that register, check and delete a service account and read a service's
 * home URL. Clients come from a HubClient either anonymously or with a service id and secret.
 * checkService maps the credentials-check status onto HubServiceCheckResult, and deleteHubService
 * uses that result to decide whether to delete. Every creation path ends in
 * createEmptyVerifiedService, which builds a trusted ServiceJSON and posts it through a
 * ServiceClient. The createService overloads pick the anonymous client and drop the license
 * fields.
 */
package com.jetbrains.bundle.hub_client.util;

import com.jetbrains.service.util.ConfiguratorUtils;

import java.util.List;
import java.util.UUID;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubUtil {

    /**
     * Looks the logger up on each call instead of keeping it in a static field.
     */
    private static Logger getLogger() {
        return LoggerFactory.getLogger(HubUtil.class);
    }


    @NotNull
    public static HubServiceCheckResult checkService(BaseAccountsClient accountsClient) {
        // The accounts client checks its own id and secret; each known status maps one to one, and
        // any other status falls to CANNOT_CHECK with the server's cause.
        ServiceCredentialsValidationResult validationResult = accountsClient.checkServiceCredentials();
        switch (validationResult.getStatus()) {
            case  SERVICE_NOT_REGISTERED:
                return new HubServiceCheckResult(HubServiceCheckResult.Status.NOT_EXISTS, validationResult.getCause());
            case SERVICE_WRONG_SECRET:
                return new HubServiceCheckResult(HubServiceCheckResult.Status.EXISTS_WRONG_SECRET, validationResult.getCause());
            case  SERVICE_NOT_VERIFIED:
                return new HubServiceCheckResult(HubServiceCheckResult.Status.EXISTS_NOT_VERIFIED, validationResult.getCause());
            case  OK:
                // Only the OK case drops the cause and passes null.
                return new HubServiceCheckResult(HubServiceCheckResult.Status.EXISTS_VERIFIED, null);
            default:
                return new HubServiceCheckResult(HubServiceCheckResult.Status.CANNOT_CHECK, validationResult.getCause());
        }
    }


    //Helpers for client creation with auth from ServiceCredentials


    //Pass Hub Service Client credentials extracted from Service Credentials
    @NotNull
    public static BaseAccountsClient getAccountsClientByIdAndSecret(HubClient hubClient, String clientId, String clientSecret) {
        return hubClient.getAccountsClient(clientId, clientSecret);
    }

    //Pass Hub Service Client credentials extracted from Service Credentials
    @NotNull
    public static ServiceClient getServiceClientByIdAndSecret(HubClient hubClient, String clientId, String clientSecret) {
        // Builds a new accounts client on every call, so each returned ServiceClient authenticates
        // with the id and secret given here.
        return hubClient.getAccountsClient(clientId, clientSecret).getServiceClient();
    }

    @NotNull
    public static ServiceClient getAnonymousHubServiceClient(HubClient hubClient) {
        // Uses an accounts client built without credentials; createService(HubClient, ...)
        // registers new services through this client.
        return hubClient.getAccountsClient().getServiceClient();
    }

    @NotNull
    public static ServiceClient getBasicAuthorizationHubServiceClient(HubClient hubClient) {
        throw new UnsupportedOperationException("Implement service client with basic authorization");
    }



    //operations with services



    @NotNull
    public static ServiceJSON  createEmptyVerifiedService(ServiceClient serviceClient, @NotNull String serviceIdInHub, @NotNull String serviceSecret, @NotNull String serviceName, List<String> redirectUris) {
        // Leaves license, application name, vendor and version null, so the request carries only
        // id, name, secret, the trusted flag and redirect URIs.
        return createEmptyVerifiedService(serviceClient, serviceIdInHub, serviceSecret, serviceName, null, null, null, null, null, redirectUris);
    }
    
    
    @NotNull
    public static ServiceJSON  createEmptyVerifiedService(ServiceClient serviceClient, @NotNull String serviceIdInHub, @NotNull String serviceSecret, @Nullable String serviceName,
                                                          @Nullable String serviceLicenseName, @Nullable String serviceLicenseKey, @Nullable String serviceApplicationName,
                                                          @Nullable String serviceManufacturer, @Nullable String serviceVersion, List<String> redirectUris) {

        ServiceJSON serviceJSON = new ServiceJSON();
        serviceJSON.setId(serviceIdInHub);
        serviceJSON.setName(serviceName);
        serviceJSON.setApplicationName(serviceApplicationName);

        serviceJSON.setVendor(serviceManufacturer);
        serviceJSON.setVersion(serviceVersion);

        serviceJSON.setSecret(serviceSecret);
        // Every service built here is sent as trusted; createService reads the flag back from the
        // response only to log it.
        serviceJSON.setTrusted(true);

        // A null or empty list leaves redirect URIs unset instead of sending an empty list.
        if(redirectUris != null && !redirectUris.isEmpty()) {
            serviceJSON.setRedirectUris(redirectUris);
        }

        // License settings are attached only when both name and key are present; if only one is
        // given, neither is sent.
        if (serviceLicenseName != null && serviceLicenseKey != null) {
            LicenseJSON licenseSettings = new LicenseJSON();
            licenseSettings.setLicenseName(serviceLicenseName);
            licenseSettings.setLicenseKey(serviceLicenseKey);

            serviceJSON.setLicenseSettings(licenseSettings);
        }


        // The FieldPartial limits the fields requested in the response to ID and TRUSTED.
        return serviceClient.createService(serviceJSON, new FieldPartial(Partial.Service.ID, Partial.Service.TRUSTED));
    }


    @NotNull
    public static HubServiceCheckResult checkService(HubClient hubClient, @NotNull String serviceId, @NotNull String serviceSecret) {

        // Builds a client authenticated as the service itself, so the result tells whether this id
        // and secret pair is known and verified.
        return checkService(hubClient.getAccountsClient(serviceId, serviceSecret));
    }



    public static ServiceJSON createService(@NotNull HubClient hubClient, @NotNull String serviceId, @NotNull String serviceSecret, @NotNull String serviceName,  List<String> redirectUris) {
        return createService(hubClient, serviceId, serviceSecret, serviceName, null, null, null, redirectUris);
    }
    

    public static ServiceJSON createService(@NotNull HubClient hubClient, @NotNull String serviceId, @NotNull String serviceSecret, @NotNull String serviceName,
                                            @Nullable String serviceApplicationName,
                                            @Nullable String serviceManufacturer, @Nullable String serviceVersion, List<String> redirectUris) {
        //try to connect using anonymous hub client


        ServiceClient clientForServiceCreation = getAnonymousHubServiceClient(hubClient);

        return createService(clientForServiceCreation, serviceId, serviceSecret, serviceName, serviceApplicationName,
                serviceManufacturer, serviceVersion, redirectUris);
    }


    @NotNull
    public static ServiceJSON createService(@NotNull ServiceClient clientForServiceCreation, @NotNull String serviceId,
                                    @NotNull String serviceSecret,
                                    @NotNull String serviceName,
                                      @Nullable String serviceApplicationName,
                                      @Nullable String serviceManufacturer, @Nullable String serviceVersion,
                                      List<String> redirectUris) {
        // License name and key are passed as null, so services created through createService never
        // carry license settings.
        ServiceJSON serviceJSON = createEmptyVerifiedService(clientForServiceCreation, serviceId, serviceSecret, serviceName, null, null, serviceApplicationName,
                serviceManufacturer, serviceVersion, redirectUris);

        // The trusted value comes from the response that the ID and TRUSTED field partial limits,
        // and here it is only logged.
        Boolean isVerified = serviceJSON.isTrusted();
        getLogger().debug("Hub service was created: serviceId = {}, isVerified = {}", serviceId, isVerified);
        return serviceJSON;
    }





    public static void deleteHubService(HubClient hubClient, @NotNull String serviceId, @NotNull String serviceSecret) {
        // The check runs outside the try, so its exceptions reach the caller; only the deletion
        // below is guarded.
        Boolean bundleHubServiceExists = checkService(hubClient, serviceId, serviceSecret).exists();

        try {
            // Null is handled first, so unboxing in the else-if cannot fail; null logs and deletes
            // nothing, true deletes, and false does nothing and logs nothing.
            if (bundleHubServiceExists == null) {
                getLogger().error(String.format("Cannot delete service in Hub (id = %s), because cannot check that service exists.", serviceId));
            } else if (bundleHubServiceExists) {

                // Deletion uses a client authenticated as the very service being deleted.
                ServiceClient serviceClient = getServiceClientByIdAndSecret(hubClient, serviceId, serviceSecret);

                serviceClient.deleteService(serviceId);
            }
        } catch (Exception e) {
            //catch exceptions to tolerate deletion errors in Hub server
            getLogger().error(String.format("Cannot delete service in Hub (id = %s). It's expected for Hub <= 0.9. See JPS-1789.", serviceId), e);
        }

    }


    @NotNull
    public static String generateHubServiceId() {
        // A random UUID in its 36-character hyphenated text form, so repeated calls give distinct
        // ids in practice.
        return UUID.randomUUID().toString();
    }

    @NotNull
    public static String generateHubServiceSecret() {
        // Always 50 characters long.
        return ConfiguratorUtils.randomAlphanumeric(50);
    }


    public static String getHubServiceId(@NotNull HubClient hubClient) {
        // The id is read from the OAuth client's scope, not looked up from the service list.
        return hubClient.getOAuthClient().getHubScope();
    }


    //returns null if the service cannot be loaded
    @Nullable
    public static String getHubHomeUrl(@NotNull ServiceClient serviceClient, @NotNull String hubServiceId) {
        try {
            // Requests only the ID and HOME_URL fields.
            ServiceJSON service = serviceClient.getService(hubServiceId, new FieldPartial(Partial.Service.ID, Partial.Service.HOME_URL));

            // A null response and any exception both give null, so callers cannot tell a missing
            // service from a failed request.
            if (service == null) {
                return null;
            }

            return service.getHomeUrl();
        } catch (Exception e) {
            //a missing service is not treated as an error condition
            return null;
        }
    }
}
