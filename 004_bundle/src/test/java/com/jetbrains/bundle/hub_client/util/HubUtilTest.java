/*
 * Exercises HubUtil against one StandInHub shared by the class: service creation, the four
 * outcomes of checkService, a trust change and deletion. A single service goes through its whole
 * life in one test so that each status can be observed in turn. A second test points a Hub client
 * at a loopback port with no listener to get CANNOT_CHECK, and it keeps the connection error as
 * the cause.
 */
package com.jetbrains.bundle.hub_client.util;

import com.jetbrains.bundle.stubs.hub.StandInHub;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import javax.ws.rs.client.ClientBuilder;

import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HubUtilTest {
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
     * Reduces a check to its status, the only part most assertions look at.
     */
    private static HubServiceCheckResult.Status check(HubClient hubClient, String id, String secret) {
        return HubUtil.checkService(hubClient, id, secret).getStatus();
    }

    @Test
    public void createsChecksAndDeletesService() {
        // A fresh id that has never been created must check as NOT_EXISTS before anything else
        // happens.
        HubClient hubClient = new HubClientProvider().getHubClient(hub.getUrl());
        String id = HubUtil.generateHubServiceId();
        String secret = HubUtil.generateHubServiceSecret();
        assertEquals(HubServiceCheckResult.Status.NOT_EXISTS, check(hubClient, id, secret));

        ServiceJSON created = HubUtil.createService(hubClient, id, secret, "Service", Collections.singletonList("http://localhost/app"));
        assertEquals(id, created.getId());
        // A service made by createService comes back marked trusted, which is what EXISTS_VERIFIED
        // on the next line depends on.
        assertEquals(Boolean.TRUE, created.isTrusted());
        assertEquals(HubServiceCheckResult.Status.EXISTS_VERIFIED, check(hubClient, id, secret));
        // The same id with a different secret is reported as EXISTS_WRONG_SECRET, not NOT_EXISTS.
        assertEquals(HubServiceCheckResult.Status.EXISTS_WRONG_SECRET, check(hubClient, id, "wrong"));

        // The update DTO carries only trusted=false; with the correct secret the check then gives
        // EXISTS_NOT_VERIFIED, so trust is checked separately from the secret.
        ServiceJSON untrusted = new ServiceJSON();
        untrusted.setTrusted(false);
        HubUtil.getServiceClientByIdAndSecret(hubClient, id, secret).updateService(id, untrusted);
        assertEquals(HubServiceCheckResult.Status.EXISTS_NOT_VERIFIED, check(hubClient, id, secret));

        HubUtil.deleteHubService(hubClient, id, secret);
        assertEquals(HubServiceCheckResult.Status.NOT_EXISTS, check(hubClient, id, secret));
    }

    @Test
    public void cannotCheckServiceOnUnreachableHub() throws Exception {
        int port;
        // Binds a free loopback port and closes the socket at once, so nothing is listening there
        // when the check connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The client is built directly, not through HubClientProvider, to point it at the closed
        // port.
        HubClient hubClient = HubClient.Companion.builder(ClientBuilder.newBuilder()).baseUrl("http://127.0.0.1:" + port + "/hub").build();
        HubServiceCheckResult result = HubUtil.checkService(hubClient, "id", "secret");
        assertEquals(HubServiceCheckResult.Status.CANNOT_CHECK, result.getStatus());
        // The cause is put in the failure message so that an unexpected exception type can be
        // seen.
        assertTrue(String.valueOf(result.getCause()), result.getCause() instanceof ConnectException);
    }
}
