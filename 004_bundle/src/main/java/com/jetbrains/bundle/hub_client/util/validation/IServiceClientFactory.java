/*
 * Builds a ServiceClient from a HubClient for HubUrlValidator's service lookups.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

public interface IServiceClientFactory {
  ServiceClient createServiceClient(@NotNull HubClient hubClient);
}
