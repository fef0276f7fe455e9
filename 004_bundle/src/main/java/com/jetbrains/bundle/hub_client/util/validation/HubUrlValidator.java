/*
 * Checks a Hub URL entered during setup, records problems and hints in a ValidationResult, and
 * returns the URL to use. The public validate calls the private validate, which turns each
 * exception from HubClientProvider.validateAndRememberHubClient into an error plus additional-info
 * entries. On error it may try fallback URLs, a redirect target or a "hub/" suffix, through
 * tryAdditionalHubPath and findBestAdditionalHubUrl, and then checks the scheme. Other public
 * methods check the Hub home URL, the Hub service license, and whether given services are
 * registered with matching secrets.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.HubServiceCheckResult;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.ssl.CertRequestInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubUrlValidator {
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Has no leading slash, so appendSuffixIfNeeded first gives the URL a trailing slash before
   * adding it.
   */
  public static final String HUB_ADDITIONAL_PATH = "hub/";

  public static final String URL_FOR_UNTRUSTED_CERTIFICATE_PROPERTY = "urlForUntrustedCertificate";
  public static final String IS_FIRST_CHAIN_CERTIFICATE_TRUSTED_PROPERTY = "isFirstChainCertificateTrusted";
  public static final String UNTRUSTED_CERTIFICATE_PROPERTY = "untrustedCertificate";
  public static final String REDIRECTION_INFO_PROPERTY = "redirectInfo";
  public static final String CLIENT_CERTIFICATE_REQUESTED_PROPERTY = "clientCertificateRequested";

  /**
   * Keys that clearErrorInfo removes before a fallback URL's result is merged in;
   * IS_FIRST_CHAIN_CERTIFICATE_TRUSTED_PROPERTY is not among them.
   */
  public static final String[] HUB_URL_RELATED_ADDITIONAL_PROPERTIES = {
      URL_FOR_UNTRUSTED_CERTIFICATE_PROPERTY,
      UNTRUSTED_CERTIFICATE_PROPERTY,
      REDIRECTION_INFO_PROPERTY,
      CLIENT_CERTIFICATE_REQUESTED_PROPERTY
  };

  /**
   * HttpURLConnection takes milliseconds, so each limit is 15 seconds; only
   * getRedirectTargetLocation uses them.
   */
  public static final int CONNECT_TIMEOUT = 15000;
  public static final int READ_TIMEOUT = 15000;
  public static final String LOCATION_HEADER = "Location";

  final HubClientProvider myHubClientProvider;
  /**
   * When true, validateUrlScheme rejects URLs that UrlUtil.isSecuredUrl does not accept; the
   * two-argument constructor sets it to true.
   */
  final boolean myAllowHttpsOnlyFlag;
  @NotNull
  private final String myProductName;

  public HubUrlValidator(@NotNull HubClientProvider hubClientProvider, @NotNull String productName) {
    this(hubClientProvider, true, productName);
  }

  public HubUrlValidator(@NotNull HubClientProvider hubClientProvider, boolean allowHttpsOnly, @NotNull String productName) {
    this.myHubClientProvider = hubClientProvider;
    this.myAllowHttpsOnlyFlag = allowHttpsOnly;
    this.myProductName = productName;
  }

  private void validate(@NotNull String hubUrl,
                        @NotNull ValidationResult validationResult,
                        @NotNull String propertyName) {
    // The inner catches map known failures to specific error codes. The outer catch handles
    // anything else, including encoding or digest failures while building
    // UntrustedCertificateInfo, as a generic INVALID_HUB_URL error whose details are only logged.
    try {
      try {
        myHubClientProvider.validateAndRememberHubClient(hubUrl, true);
      } catch (ClientCertificateRequiredException e) {
        validationResult.addError(
            ValidationResult.Error.CLIENT_CERTIFICATE_REQUIRED,
            propertyName,
            e.getMessage()
        );

        CertRequestInfo certificateRequestInfo = e.getCertificateRequestInfo();
        if (certificateRequestInfo != null) {
          validationResult.addInfo(CLIENT_CERTIFICATE_REQUESTED_PROPERTY, certificateRequestInfo);
        }
      } catch (UntrustedServerCertificateException e) {
        processUntrustedCertificateException(e, hubUrl, validationResult, propertyName);
      } catch (HubUrlRedirectionException e) {
        validationResult.addError(
            ValidationResult.Error.INVALID_HUB_URL_REDIRECT,
            propertyName,
            e.getMessage()
        );

        // return new location as info to allow user jump to it
        if (e.getLocation() != null) {
          // The exception's location only triggers a fresh request for the target. A RedirectInfo
          // is stored under "redirectInfo", the value of REDIRECTION_INFO_PROPERTY that
          // tryAdditionalHubPath reads, and only when the target differs from the entered URL.
          String redirectLocation = getRedirectTargetLocation(hubUrl);
          if (redirectLocation != null && !hubUrl.equals(redirectLocation)) {
            validationResult.addInfo("redirectInfo", new RedirectInfo(hubUrl, redirectLocation));
          }
        }
      } catch (HubUrlValidationException e) {
        validationResult.addError(
            ValidationResult.Error.INVALID_HUB_URL,
            propertyName,
            e.getStatus().getMessage() + ": " + e.getMessage()
        );
      }
    } catch (Exception e) {
      LOG.error("Hub URL " + hubUrl + " is not valid", e);
      validationResult.addError(
          ValidationResult.Error.INVALID_HUB_URL,
          propertyName,
          "Hub URL is not valid. Please, see logs for details."
      );
    }
  }

  /**
   * Adds an UNTRUSTED_CERTIFICATE error plus three info entries: the chain as CertificateInfo
   * objects, the URL where it was met, and whether the first chain certificate is trusted.
   * Exceptions from building the chain info are left to the caller's generic catch.
   */
  private void processUntrustedCertificateException(UntrustedServerCertificateException e, @NotNull String hubUrl,
                                                    @NotNull ValidationResult validationResult, @NotNull String propertyName)
      throws CertificateEncodingException, NoSuchAlgorithmException {
    validationResult.addError(
        ValidationResult.Error.UNTRUSTED_CERTIFICATE,
        propertyName,
        e.getMessage()
    );

    X509Certificate[] certificateChain = e.getCertificateChain();
    validationResult.addInfo(UNTRUSTED_CERTIFICATE_PROPERTY, new UntrustedCertificateInfo(certificateChain));
    validationResult.addInfo(URL_FOR_UNTRUSTED_CERTIFICATE_PROPERTY, hubUrl);
    validationResult.addInfo(IS_FIRST_CHAIN_CERTIFICATE_TRUSTED_PROPERTY, e.isFirstChainCertificateTrusted());
  }

  /**
   * Adds INVALID_HUB_URL_HTTPS_REQUIRED and returns false only when HTTPS is enforced and
   * UrlUtil.isSecuredUrl rejects the URL. With the flag off, an http URL passes. The public
   * validate ignores the return value and relies on the added error.
   */
  private boolean validateUrlScheme(@NotNull String hubUrl,
                                    @NotNull ValidationResult validationResult,
                                    @NotNull String propertyName) {
    final boolean isHttpsCase = myAllowHttpsOnlyFlag && !UrlUtil.isSecuredUrl(hubUrl);

    if (isHttpsCase && !UrlUtil.isSecuredUrl(hubUrl)) {
      validationResult.addError(
          ValidationResult.Error.INVALID_HUB_URL_HTTPS_REQUIRED,
          propertyName,
          "Secure connection is required. Check that your connection to Hub over SSL or TLS is enabled and " +
              "enter a URL that begins with HTTPS"
      );
      return false;
    }

    return true;
  }

  /**
   * Reads the Hub's configured home URL through a service client built on hubClient. A null home
   * URL is unavailable. One equal to hubClient's base URL is available without more requests. Any
   * other must pass validateHomeUrl and then return the service serviceId through a client for
   * that URL. Messages go into additional info under propertyName, so a later one replaces an
   * earlier one.
   */
  public HubHomeUrlInfo getHubHomeUrlInfo(@NotNull HubClient hubClient, @NotNull String serviceId,
                                          @NotNull IServiceClientFactory serviceClientFactory,
                                          @NotNull ValidationResult validationResult, @NotNull String propertyName) {
    final String hubServiceId = HubUtil.getHubServiceId(hubClient);
    final String hubHomeUrl = HubUtil.getHubHomeUrl(serviceClientFactory.createServiceClient(hubClient), hubServiceId);

    boolean homeUrlIsAvailable = false;
    if (hubHomeUrl != null) {
      if (hubHomeUrl.equals(hubClient.getBaseUrl())) {
        homeUrlIsAvailable = true;
      } else {
        homeUrlIsAvailable = validateHomeUrl(hubHomeUrl, validationResult, propertyName);
        if (homeUrlIsAvailable) {
          try {
            final ServiceClient serviceClient = serviceClientFactory.createServiceClient(myHubClientProvider.getHubClient(hubHomeUrl));
            ServiceJSON service = serviceClient.getService(serviceId, null);
            homeUrlIsAvailable = service != null;
          } catch (Exception e) {
            homeUrlIsAvailable = false;
            validationResult.addInfo(propertyName, "Wrong configuration of Hub home URL");
          }
        }
      }
    }
    return new HubHomeUrlInfo(hubHomeUrl, homeUrlIsAvailable);
  }

  /**
   * Makes the same check as the private validate, but records failures as additional info under
   * propertyName instead of errors. An untrusted certificate is the exception, since its handler
   * adds an UNTRUSTED_CERTIFICATE error. Returns true only when validateAndRememberHubClient
   * completes without throwing.
   */
  private boolean validateHomeUrl(@NotNull String hubHomeUrl, @NotNull ValidationResult validationResult,
                                  @NotNull String propertyName) {
    try {
      try {
        myHubClientProvider.validateAndRememberHubClient(hubHomeUrl, true);
        return true;
      } catch (ClientCertificateRequiredException e) {
        validationResult.addInfo(propertyName, e.getMessage());

        CertRequestInfo certificateRequestInfo = e.getCertificateRequestInfo();
        if (certificateRequestInfo != null) {
          validationResult.addInfo(CLIENT_CERTIFICATE_REQUESTED_PROPERTY, certificateRequestInfo);
        }
      } catch (UntrustedServerCertificateException e) {
        processUntrustedCertificateException(e, hubHomeUrl, validationResult, propertyName);
      } catch (HubUrlValidationException e) {
        validationResult.addInfo(
            propertyName,
            e.getStatus().getMessage() + ": " + e.getMessage()
        );
      }
    } catch (Exception e) {
      LOG.error("Hub URL " + hubHomeUrl + " is not valid", e);
      validationResult.addInfo(
          propertyName,
          "Hub URL is not valid. Please, see logs for details."
      );
    }

    return false;
  }

  /**
   *
   * @param hubUrl initial Hub url entered in setup page
   * @param validationResult result to be updated by obtained info
   * @param propertyName name of the validated property
   * @param checkAdditionalUrls whether to try additional urls (redirect target, 'hub/' suffix) when the
   *                            initial url has errors
   * @return hub url to be used
   */
  public String validate(@NotNull String hubUrl,
                         @NotNull ValidationResult validationResult,
                         @NotNull String propertyName,
                         boolean checkAdditionalUrls) {
    String resultUrl = hubUrl;

    validate(hubUrl, validationResult, propertyName);
    // hasErrorForField looks at the whole result, so an error for this field that was already
    // there also starts the fallbacks.
    if (checkAdditionalUrls && validationResult.hasErrorForField(propertyName)) {
      resultUrl = tryAdditionalHubPath(hubUrl, validationResult, propertyName);
    }

    // Runs on the URL actually returned, even after failed checks, so a chosen fallback must also
    // meet the HTTPS rule.
    validateUrlScheme(resultUrl, validationResult, propertyName);

    return resultUrl;
  }

  /**
   * Fetches only the license key and name of the Hub's own service. Adds
   * HUB_SERVICE_HAS_NO_LICENSE when the service, its license settings or the key is missing, or
   * when the key is empty. Exceptions from getService are not caught here.
   */
  public void validateLicense(@NotNull HubClient hubClient, @NotNull ServiceClient serviceClient,
                              @NotNull ValidationResult validationResult, @NotNull String propertyName) {
    final ServiceJSON serviceData = serviceClient.getService(
        HubUtil.getHubServiceId(hubClient),
        new FieldPartial(Partial.Service.LICENSE_SETTINGS(Partial.License.LICENSE_KEY, Partial.License.LICENSE_NAME))
    );
    if (serviceData == null || serviceData.getLicenseSettings() == null ||
        serviceData.getLicenseSettings().getLicenseKey() == null || serviceData.getLicenseSettings().getLicenseKey().isEmpty()) {
      validationResult.addError(
          ValidationResult.Error.HUB_SERVICE_HAS_NO_LICENSE,
          propertyName,
          "The Hub service at this address does not have its own license and is most likely the built-in Hub service for an existing product. " +
              "Please enter the URL of your external Hub service. "
      );
    }
  }

  /**
   * Sorts each service id into exactly one set. A null canBeUsed means the check itself failed,
   * true means valid, and false is split by status. Because map keys are unique, a valid count
   * below the map size means at least one problem. An empty map adds no error.
   */
  public void checkServicesAreRegisteredInHub(@NotNull String hubUrl, @NotNull Map<String, String> servicesInHubWithSecrets,
                                              @NotNull ValidationResult validationResult, @NotNull String propertyName) {
    Set<String> validServices = new HashSet<>();
    Set<String> notExistingServices = new HashSet<>();
    Set<String> servicesWithNotMatchingSecrets = new HashSet<>();
    Set<String> notVerifiedServices = new HashSet<>();
    Set<String> invalidServices = new HashSet<>();
    Set<String> uncheckedServices = new HashSet<>();

    for (String serviceId : servicesInHubWithSecrets.keySet()) {
      BaseAccountsClient accountsClient = myHubClientProvider.getHubClient(hubUrl)
          .getAccountsClient(serviceId, servicesInHubWithSecrets.get(serviceId));
      HubServiceCheckResult checkResult = HubUtil.checkService(accountsClient);
      Boolean canBeUsed = checkResult.canBeUsed();
      if (canBeUsed == null) {
        uncheckedServices.add(serviceId);
      } else if (canBeUsed) {
        validServices.add(serviceId);
      } else {
        switch (checkResult.getStatus()) {
          case EXISTS_WRONG_SECRET:
            servicesWithNotMatchingSecrets.add(serviceId);
            break;
          case EXISTS_NOT_VERIFIED:
            notVerifiedServices.add(serviceId);
            break;
          case NOT_EXISTS:
            notExistingServices.add(serviceId);
            break;
          default:
            invalidServices.add(serviceId);
        }
      }
    }

    // Example: with "a" missing and "b" having a wrong secret, the details read "not exist: [a],
    // not matching secret: [b]". Group order is fixed, but ids within a group follow HashSet
    // order.
    if (validServices.size() != servicesInHubWithSecrets.size()) {
      final StringBuilder sb = new StringBuilder();
      if (!notExistingServices.isEmpty()) {
        sb.append("not exist: ").append(notExistingServices);
      }
      if (!servicesWithNotMatchingSecrets.isEmpty()) {
        sb.append(sb.length() != 0 ? ", " : "").append("not matching secret: ").append(servicesWithNotMatchingSecrets);
      }
      if (!notVerifiedServices.isEmpty()) {
        sb.append(sb.length() != 0 ? ", " : "").append("not trusted: ").append(notVerifiedServices);
      }
      if (!invalidServices.isEmpty()) {
        sb.append(sb.length() != 0 ? ", " : "").append("invalid: ").append(invalidServices);
      }
      if (!uncheckedServices.isEmpty()) {
        sb.append(sb.length() != 0 ? ", " : "").append("failed to check: ").append(uncheckedServices);
      }

      validationResult.addError(
          ValidationResult.Error.SERVICES_ARE_NOT_REGISTERERD,
          propertyName,
          String.format("One or more services that are registered in %s are not valid in the target Hub installation. " +
                  "The following problems were detected: %s. The target Hub installation must contain all data from the " +
                  "external Hub that was previously integrated with %s. If you entered the URL of an empty Hub installation, " +
                  "use a backup copy of your previous database to restore the Hub instance to its previous state and then continue. " +
                  "If you experience problems restoring your Hub database, please contact support.",
              myProductName, sb.toString(), myProductName)
      );
    }
  }

  /**
   * Check hub url field if it may contain additional suffix as 'hub/' in case of errors
   *
   * @param hubUrl initial Hub url entered in setup page
   * @param validationResult result to be updated by obtained info
   * @param propertyName name of the validated property
   * @return hub url entered in hub url field with additional suffix if needed
   */
  @NotNull
  private String tryAdditionalHubPath(@NotNull String hubUrl, @NotNull ValidationResult validationResult,
                                      @NotNull String propertyName) {
    // try redirect url found by the previous validation
    final Object oldRedirectInfo = validationResult.getAdditionalInfo().get(REDIRECTION_INFO_PROPERTY);
    // Candidates in order: the redirect target recorded by the first check, if any; that target
    // plus "hub/"; the entered URL plus "hub/". The entered URL itself is not tried again.
    ArrayList<String> additionalUrls = new ArrayList<>();
    if (oldRedirectInfo instanceof RedirectInfo) {
      additionalUrls.add(((RedirectInfo) validationResult.getAdditionalInfo().get(REDIRECTION_INFO_PROPERTY)).getRedirectUrl());
    }

    ArrayList<String> additionalUrlsWithSuffix = new ArrayList<>();
    for (String additionalUrl : additionalUrls) {
      appendSuffixIfNeeded(additionalUrl, additionalUrlsWithSuffix);
    }
    // try both redirect url and original input hub field value with ending '/' and additional suffix
    appendSuffixIfNeeded(hubUrl, additionalUrlsWithSuffix);
    additionalUrls.addAll(additionalUrlsWithSuffix);

    String bestHubUrl = findBestAdditionalHubUrl(validationResult, propertyName, additionalUrls);
    // With no usable candidate, validationResult keeps the first check's errors.
    if (bestHubUrl == null) {
      return hubUrl;
    } else {
      return bestHubUrl;
    }
  }

  /**
   * Validates each candidate into a fresh ValidationResult, so failed attempts leave the caller's
   * result untouched. The first error-free candidate wins and ends the loop. Until then, the first
   * candidate that failed with untrusted-certificate info is kept as a fallback. Returns null when
   * neither is found.
   */
  @Nullable
  private String findBestAdditionalHubUrl(@NotNull ValidationResult validationResult, @NotNull String propertyName,
                                          ArrayList<String> additionalUrls) {
    String bestHubUrl = null;
    ValidationResult bestHubUrlValidationResult = null;
    for (String additionalUrl : additionalUrls) {
      final ValidationResult checkResult = new ValidationResult();
      validate(additionalUrl, checkResult, propertyName);
      if (!checkResult.hasErrorForField(propertyName)) {
        bestHubUrl = additionalUrl;
        bestHubUrlValidationResult = checkResult;
        break;
      } else {
        if (checkResult.getAdditionalInfo().containsKey(UNTRUSTED_CERTIFICATE_PROPERTY) && bestHubUrlValidationResult == null) {
          bestHubUrl = additionalUrl;
          bestHubUrlValidationResult = checkResult;
        }
      }
    }

    // The first check's field error and URL-related info are replaced only when some candidate was
    // chosen.
    if (bestHubUrlValidationResult != null) {
      clearErrorInfo(validationResult, propertyName);
      validationResult.updateFrom(bestHubUrlValidationResult);
    }
    return bestHubUrl;
  }

  /**
   * removeErrorForField drops at most one error for the field, so any other errors for it remain.
   */
  private void clearErrorInfo(@NotNull ValidationResult validationResult, @NotNull String propertyName) {
    validationResult.removeErrorForField(propertyName);

    for (String property : HUB_URL_RELATED_ADDITIONAL_PROPERTIES) {
      validationResult.getAdditionalInfo().remove(property);
    }
  }

  private void appendSuffixIfNeeded(String url, ArrayList<String> additionalUrlsWithSuffix) {
    if (!url.endsWith("/")) {
      url += "/";
    }
    if (!url.endsWith("/" + HUB_ADDITIONAL_PATH)) {
      additionalUrlsWithSuffix.add(UrlUtil.combineUrls(url, HUB_ADDITIONAL_PATH));
    }
  }

  @Nullable
  private String getRedirectTargetLocation(String hubUrl) {
    try {
      URL url = new URL(hubUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(CONNECT_TIMEOUT);
      conn.setReadTimeout(READ_TIMEOUT);
      conn.setInstanceFollowRedirects(false);

      switch (conn.getResponseCode()) {
        case HttpURLConnection.HTTP_MOVED_PERM:
        case HttpURLConnection.HTTP_MOVED_TEMP:
          String location = conn.getHeaderField(LOCATION_HEADER);
          URL redirectUrl = new URL(url, location);
          return redirectUrl.toString();
        default:
          return null;
      }
    } catch (Exception e) {
      LOG.info("Exception during redirect check for url " + hubUrl + ": " + e.getMessage());
    }
    return null;
  }
}
