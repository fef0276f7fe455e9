/*
 * Unchecked exception reporting a failed Hub service check for one bundle service, keeping the
 * check result and reusing its cause as this exception's cause.
 */
package com.jetbrains.bundle.util.hub;

import com.jetbrains.bundle.hub_client.util.HubServiceCheckResult;

import org.jetbrains.annotations.NotNull;

public class UpdaterHubServiceException extends RuntimeException {
  private final String serviceInBundleId;
  private final HubServiceCheckResult checkResult;

  public UpdaterHubServiceException(@NotNull String serviceInBundleId, @NotNull String message, @NotNull HubServiceCheckResult checkResult) {
    super(message, checkResult.getCause());
    this.serviceInBundleId = serviceInBundleId;
    this.checkResult = checkResult;
  }

  @NotNull
  public HubServiceCheckResult getCheckResult() {
    return checkResult;
  }

  public boolean isBundleServiceProblem() {
    // The comparison is exact and case-sensitive; any other service id counts as a non-bundle
    // problem.
    return "bundle-hub-configurator".equals(serviceInBundleId);
  }

  @NotNull
  public String getServiceInBundleId() {
    return serviceInBundleId;
  }

  static final long serialVersionUID = -2848142473093119416L;
}
