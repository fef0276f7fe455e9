/*
 * Tests how BundleHubClient is built from Properties against one StandInHub, which is shared by
 * the class and started and stopped around all tests. Each test generates its own service id and
 * secret, so services created on the shared hub do not affect each other. A plain "hub-url"
 * property makes the client treat the hub as external, where the bundle service must already be
 * registered. The prefixed hub id, host, port and context properties make it treat the hub as
 * internal, where the client itself provides the service and can delete it.
 */
package com.jetbrains.bundle.hub_client.util;

import com.jetbrains.bundle.stubs.hub.StandInHub;
import com.jetbrains.bundle.util.hub.UpdaterHubServiceException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BundleHubClientTest {
    private static StandInHub hub;

    @BeforeClass
    public static void startHub() throws Exception {
        // The HTTPS tests pass a key store and password here, so with both null this hub serves
        // plain HTTP; tests reach it only through getUrl.
        hub = new StandInHub(0, null, null);
    }

    @AfterClass
    public static void stopHub() throws Exception {
        // Runs once after every test in the class, so the hub outlives each individual test.
        hub.stop();
    }

    /**
     * Holds only the two bundle-service keys; each test adds the keys that choose an external or
     * an internal hub.
     */
    private static Properties bundleService(String id, String secret) {
        Properties properties = new Properties();
        properties.setProperty("bundle-hub-service-id", id);
        properties.setProperty("bundle-hub-service-secret", secret);
        return properties;
    }

    @Test
    public void usesExternalHubOnlyWithRegisteredService() {
        // With neither a hub URL nor internal hub settings there is no client at all, not a client
        // with empty fields.
        assertNull(BundleHubClient.getBundleHubClient(new Properties()));

        String id = HubUtil.generateHubServiceId();
        String secret = HubUtil.generateHubServiceSecret();
        Properties properties = bundleService(id, secret);
        // Only "hub-url" is added, which is what leads isInternalHub to report false below.
        properties.setProperty("hub-url", hub.getUrl());
        BundleHubClient client = BundleHubClient.getBundleHubClient(properties);
        assertFalse(client.isInternalHub());
        assertEquals(hub.getUrl(), client.getHubUrl());
        try {
            // The service is not yet on the external hub, so asking for the accounts client must
            // fail with an UpdaterHubServiceException whose check result is NOT_EXISTS.
            client.getBundleHubAccountsClient();
            fail("an external Hub must already have the bundle service");
        } catch (UpdaterHubServiceException e) {
            assertEquals(HubServiceCheckResult.Status.NOT_EXISTS, e.getCheckResult().getStatus());
        }

        // The service is registered by hand through the raw Hub client, with the name "Bundle" and
        // an empty list, after which the bundle service client can find it by id.
        HubUtil.createService(client.getHubClient(), id, secret, "Bundle", Collections.emptyList());
        assertEquals(id, client.getBundleHubServiceClient().getService(id, null).getId());
    }

    @Test
    public void createsAndDeletesBundleServiceInInternalHub() throws Exception {
        String id = HubUtil.generateHubServiceId();
        String secret = HubUtil.generateHubServiceSecret();
        Properties properties = bundleService(id, secret);
        URL url = new URL(hub.getUrl());
        PropertiesBasedConfigurationHelper helper = PropertiesBasedConfigurationHelper.getHelper();
        properties.setProperty(helper.getPrefixedPropertyName("hub", "id"), "hub");
        properties.setProperty(helper.getPrefixedPropertyName("hub", "host"), url.getHost());
        properties.setProperty(helper.getPrefixedPropertyName("hub", "port"), String.valueOf(url.getPort()));
        properties.setProperty(helper.getPrefixedPropertyName("hub", "context"), url.getPath());
        BundleHubClient client = BundleHubClient.getBundleHubClient(properties);
        assertTrue(client.isInternalHub());
        assertEquals(hub.getUrl(), client.getHubUrl());

        // No createService call is made in this test, so finding the id shows that the
        // internal-hub client registered the service itself.
        assertEquals(id, client.getBundleHubServiceClient().getService(id, null).getId());
        assertEquals(HubServiceCheckResult.Status.EXISTS_VERIFIED, HubUtil.checkService(client.getHubClient(), id, secret).getStatus());
        // After deletion the same id and secret check as NOT_EXISTS, so the service is removed and
        // not merely left unverified.
        client.deleteBundleHubService();
        assertEquals(HubServiceCheckResult.Status.NOT_EXISTS, HubUtil.checkService(client.getHubClient(), id, secret).getStatus());
    }
}
