/*
 * Tests HubUrlValidator against a shared plain-HTTP StandInHub, a short-lived redirecting
 * HttpServer and an HTTPS StandInHub with a self-signed certificate. Each test reads the outcome
 * from a fresh ValidationResult: the error under the "hubUrl" field plus entries in its additional
 * info, such as the redirect target or the untrusted certificate chain. Further tests call
 * getHubHomeUrlInfo and validateLicense directly, and change the hub's own service through an
 * anonymous service client to set up the case under test.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.stubs.hub.StandInHub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class HubUrlValidatorTest {
    private static final String FIELD = "hubUrl";
    private static StandInHub hub;

    @BeforeClass
    public static void startHub() throws Exception {
        hub = new StandInHub(0, null, null);
    }

    @AfterClass
    public static void stopHub() throws Exception {
        hub.stop();
    }

    /**
     * The extra false argument lifts the HTTPS requirement; the constructor without it reports
     * INVALID_HUB_URL_HTTPS_REQUIRED for the same http URL, as the last check in the first test
     * shows.
     */
    private static HubUrlValidator httpAllowed() {
        return new HubUrlValidator(new HubClientProvider(), false, "Product");
    }

    /**
     * Gives null when the field has no error, so a test can compare against an error name without
     * a null check of its own.
     */
    private static String errorFor(ValidationResult result) {
        ErrorInfo error = result.getErrorForField(FIELD);
        return error == null ? null : error.getError();
    }

    @Test
    public void acceptsHubAndRejectsOtherUrls() {
        ValidationResult result = new ValidationResult();
        // A valid URL comes back unchanged, with no errors recorded.
        assertEquals(hub.getUrl(), httpAllowed().validate(hub.getUrl(), result, FIELD, false));
        assertFalse(result.toString(), result.hasErrors());

        result = new ValidationResult();
        // A path on the same server where no hub answers is reported as INVALID_HUB_URL.
        httpAllowed().validate(hub.getUrl() + "/not-hub", result, FIELD, false);
        assertEquals(ValidationResult.Error.INVALID_HUB_URL.name(), errorFor(result));

        result = new ValidationResult();
        new HubUrlValidator(new HubClientProvider(), "Product").validate(hub.getUrl(), result, FIELD, false);
        assertEquals(ValidationResult.Error.INVALID_HUB_URL_HTTPS_REQUIRED.name(), errorFor(result));
    }

    @Test
    public void findsHubUnderHubPathOfServerUrl() {
        String serverUrl = hub.getUrl().substring(0, hub.getUrl().length() - "/hub".length());
        ValidationResult result = new ValidationResult();
        // With the last argument true the validator finds the hub under "/hub" of the server URL
        // and returns it with a trailing slash.
        String url = httpAllowed().validate(serverUrl, result, FIELD, true);
        assertEquals(serverUrl + "/hub/", url);
        assertFalse(result.toString(), result.hasErrors());
    }

    @Test
    public void rejectsRedirect() throws Exception {
        // Every path answers 301 with a Location pointing at the hub and no body (length -1).
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirecting.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", hub.getUrl() + "/");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        redirecting.start();
        try {
            ValidationResult result = new ValidationResult();
            // The redirect is reported as INVALID_HUB_URL_REDIRECT and not followed, and the
            // target is offered through RedirectInfo under REDIRECTION_INFO_PROPERTY.
            httpAllowed().validate("http://127.0.0.1:" + redirecting.getAddress().getPort() + "/hub", result, FIELD, false);
            assertEquals(ValidationResult.Error.INVALID_HUB_URL_REDIRECT.name(), errorFor(result));
            RedirectInfo redirect = (RedirectInfo) result.getAdditionalInfo().get(HubUrlValidator.REDIRECTION_INFO_PROPERTY);
            assertNotNull("the redirect target was not offered", redirect);
            assertEquals(hub.getUrl() + "/", redirect.getRedirectUrl());
        } finally {
            redirecting.stop(0);
        }
    }

    @Test
    public void reportsChainOfUntrustedCertificate() throws Exception {
        KeyStore serverKeyStore = TestCertificates.selfSignedServerKeyStore();
        // The HTTPS hub presents a self-signed certificate that the default HubClientProvider does
        // not trust.
        StandInHub httpsHub = new StandInHub(0, serverKeyStore, TestCertificates.PASSWORD);
        try {
            ValidationResult result = new ValidationResult();
            new HubUrlValidator(new HubClientProvider(), "Product").validate(httpsHub.getUrl(), result, FIELD, false);
            assertEquals(ValidationResult.Error.UNTRUSTED_CERTIFICATE.name(), errorFor(result));
            // Besides the error, the result carries the URL that was checked and the presented
            // chain, here one certificate whose fingerprint matches the generated one.
            assertEquals(httpsHub.getUrl(), result.getAdditionalInfo().get(HubUrlValidator.URL_FOR_UNTRUSTED_CERTIFICATE_PROPERTY));
            UntrustedCertificateInfo info = (UntrustedCertificateInfo) result.getAdditionalInfo().get(HubUrlValidator.UNTRUSTED_CERTIFICATE_PROPERTY);
            assertNotNull(info);
            assertEquals(1, info.getChain().length);
            assertEquals(CertificateInfo.getFingerPrint(TestCertificates.certificate(serverKeyStore)), info.getChain()[0].getFingerprintSHA1());
        } finally {
            httpsHub.stop();
        }
    }

    @Test
    public void homeUrlWithoutTheServiceIsNotAvailable() throws Exception {
        // A second hub is used so that setting its service home URL leaves the shared hub
        // untouched.
        StandInHub other = new StandInHub(0, null, null);
        try {
            HubClient hubClient = new HubClientProvider().getHubClient(other.getUrl());
            ServiceJSON hubService = new ServiceJSON();
            hubService.setHomeUrl(hub.getUrl());
            // The second hub's own service gets the shared hub's URL as its home URL, so
            // getHubHomeUrlInfo has a home URL to report.
            HubUtil.getAnonymousHubServiceClient(hubClient).updateService(HubUtil.getHubServiceId(hubClient), hubService);

            ValidationResult result = new ValidationResult();
            // "no-such-service" is registered on neither hub, so the home URL is reported but
            // marked as not available.
            HubHomeUrlInfo info = httpAllowed().getHubHomeUrlInfo(hubClient, "no-such-service", HubUtil::getAnonymousHubServiceClient, result, FIELD);
            assertEquals(hub.getUrl(), info.getHubHomeUrl());
            assertFalse("a home URL without the service was reported available", info.isHubHomeUrlIsAvailable());
        } finally {
            other.stop();
        }
    }

    @Test
    public void reportsHubWithoutLicense() {
        HubClient hubClient = new HubClientProvider().getHubClient(hub.getUrl());
        ServiceClient serviceClient = HubUtil.getAnonymousHubServiceClient(hubClient);
        ValidationResult result = new ValidationResult();
        // The shared hub's service starts with no license settings, which gives
        // HUB_SERVICE_HAS_NO_LICENSE.
        httpAllowed().validateLicense(hubClient, serviceClient, result, FIELD);
        assertEquals(ValidationResult.Error.HUB_SERVICE_HAS_NO_LICENSE.name(), errorFor(result));

        // Once the service has license settings with a key and a name, the same call records no
        // error.
        ServiceJSON licensed = new ServiceJSON();
        LicenseJSON license = new LicenseJSON();
        license.setLicenseKey("KEY");
        license.setLicenseName("ACME");
        licensed.setLicenseSettings(license);
        serviceClient.updateService(HubUtil.getHubServiceId(hubClient), licensed);
        result = new ValidationResult();
        httpAllowed().validateLicense(hubClient, serviceClient, result, FIELD);
        assertFalse(result.toString(), result.hasErrors());
    }
}
