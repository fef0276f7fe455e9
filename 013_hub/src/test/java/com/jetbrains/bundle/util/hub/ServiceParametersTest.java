/*
 * Checks the ServiceParameters constants. Each constant sets its raw string on a ServiceJSON,
 * reads it back and compares raw values. Each value must also survive a round trip through a
 * StandInHub when read back with only that parameter's field requested. In raw strings, several
 * items are joined with |||.
 */
package com.jetbrains.bundle.util.hub;

import com.jetbrains.bundle.stubs.hub.StandInHub;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceParametersTest {

    @Test
    public void restoresAndComparesRawValues() {
        ServiceJSON json = new ServiceJSON();
        // The raw value holds two URIs joined by |||; setting it splits the value into the list in
        // order, and reading joins the list back.
        ServiceParameters.redirectUris.setValueToServiceJson(json, "http://a/|||http://b/");
        assertEquals(Arrays.asList("http://a/", "http://b/"), json.getRedirectUris());
        assertEquals("http://a/|||http://b/", ServiceParameters.redirectUris.getValueFromServiceJson(json));
        // restore turns a null raw value into null.
        assertNull(ServiceParameters.redirectUris.restore(null));

        // The raw license key has a suffix after a dot, and only the part before the dot is read
        // back. Comparison also ignores the suffix: KEY.signature equals KEY.other, but KEY does
        // not equal OTHER.
        ServiceParameters.licenseKey.setValueToServiceJson(json, "KEY.signature");
        ServiceParameters.licenseUserName.setValueToServiceJson(json, "ACME");
        assertEquals("KEY", ServiceParameters.licenseKey.getValueFromServiceJson(json));
        assertEquals("ACME", ServiceParameters.licenseUserName.getValueFromServiceJson(json));
        assertTrue(ServiceParameters.licenseKey.areEqualRawValues("KEY.signature", "KEY.other"));
        assertFalse(ServiceParameters.licenseKey.areEqualRawValues("KEY", "OTHER"));
        // A null raw value never equals a present key.
        assertFalse(ServiceParameters.licenseKey.areEqualRawValues("KEY", null));

        ServiceParameters.headerVisibleGroupIds.setValueToServiceJson(json, "g1|||g2");
        String groups = ServiceParameters.headerVisibleGroupIds.getValueFromServiceJson(json);
        // Group ids compare as a set: g2|||g1 equals the stored g1|||g2, but g1 alone does not.
        assertTrue(ServiceParameters.headerVisibleGroupIds.areEqualRawValues("g2|||g1", groups));
        assertFalse(ServiceParameters.headerVisibleGroupIds.areEqualRawValues("g1", groups));
        // The group ids are kept in the viewers list, so a null raw value must empty that list.
        ServiceParameters.headerVisibleGroupIds.setValueToServiceJson(json, null);
        assertTrue("the viewers were not cleared", json.getViewers().isEmpty());
    }

    @Test
    public void readsEachValueBackFromHubThroughItsField() throws Exception {
        StandInHub hub = new StandInHub(0, null, null);
        try {
            // A Hub REST client pointed at the StandInHub's URL; the StandInHub is stopped in
            // finally whatever the outcome.
            ServiceClient client = HubClient.Companion.builder(ClientBuilder.newBuilder()).baseUrl(hub.getUrl()).build()
                    .getAccountsClient().getServiceClient();
            // LinkedHashMap keeps insertion order, so the values are written and then checked in a
            // fixed order.
            Map<ServiceParameter<?>, String> values = new LinkedHashMap<>();
            values.put(ServiceParameters.homeUrl, "http://localhost/app");
            values.put(ServiceParameters.name, "App");
            values.put(ServiceParameters.applicationName, "Application");
            values.put(ServiceParameters.applicationVersion, "1.0");
            values.put(ServiceParameters.applicationVendor, "JetBrains");
            values.put(ServiceParameters.licenseKey, "KEY");
            values.put(ServiceParameters.licenseUserName, "ACME");
            values.put(ServiceParameters.headerVisibleGroupIds, "g1|||g2");
            ServiceJSON json = new ServiceJSON();
            // id and redirectUris are set outside the map. The id names the service to fetch back,
            // and redirectUris is checked separately by exact string equality.
            ServiceParameters.id.setValueToServiceJson(json, "app-service");
            ServiceParameters.redirectUris.setValueToServiceJson(json, "http://a/|||http://b/");
            values.forEach((parameter, value) -> parameter.setValueToServiceJson(json, value));
            client.createService(json, null);

            for (Map.Entry<ServiceParameter<?>, String> entry : values.entrySet()) {
                // Only the parameter's own partial is requested, so the value comes back only if
                // getPartial names the field that getValueFromServiceJson reads.
                ServiceJSON read = client.getService("app-service", new FieldPartial<>(entry.getKey().getPartial()));
                String value = entry.getKey().getValueFromServiceJson(read);
                // The parameter's own comparison is used, so a value such as the group ids only
                // needs to match as a set, and the message names the parameter and what came back.
                assertTrue(entry.getKey().getName() + ": " + value, entry.getKey().areEqualRawValues(entry.getValue(), value));
            }
            ServiceJSON read = client.getService("app-service", new FieldPartial<>(ServiceParameters.redirectUris.getPartial()));
            assertEquals("http://a/|||http://b/", ServiceParameters.redirectUris.getValueFromServiceJson(read));
        } finally {
            hub.stop();
        }
    }
}
