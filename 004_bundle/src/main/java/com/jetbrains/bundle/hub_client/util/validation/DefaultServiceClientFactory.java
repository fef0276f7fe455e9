/*
 * Builds service clients with a service id and secret fixed at construction. Each
 * createServiceClient call asks HubUtil for an accounts client for the given hub, using those
 * credentials, and returns its service client.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubUtil;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

public class DefaultServiceClientFactory implements IServiceClientFactory {

  private String serviceId;
  private String serviceSecret;

  public DefaultServiceClientFactory(String serviceId, String serviceSecret) {
    this.serviceId = serviceId;
    this.serviceSecret = serviceSecret;
  }

  @Override
  public ServiceClient createServiceClient(@NotNull HubClient hubClient) {
    // No client is cached, so every call repeats the lookup against the hub client passed in.
    return HubUtil.getAccountsClientByIdAndSecret(hubClient, serviceId, serviceSecret).getServiceClient();
  }
}
