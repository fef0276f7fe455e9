/*
 * Immutable result of GET /state, which Spring serializes to JSON through its getters. It carries
 * the starting and wizard flags, the product names, the run id and a service URL already resolved
 * for the requesting client.
 */
package com.jetbrains.bundle.backend.model;

import org.jetbrains.annotations.NotNull;

public class ProductStateInfo {
  private final boolean isStarting;
  private final boolean isWizard;
  @NotNull private final String productName;
  @NotNull private final String productPresentationName;
  @NotNull private final String runId;
  @NotNull private final String defaultServiceUrl;

  /**
   * The parameter order differs from the field order: defaultServiceUrl comes before runId, so
   * positional callers must pass the URL fifth and the run id last.
   */
  public ProductStateInfo(boolean isStarting, boolean isWizard, @NotNull String productName,
                          @NotNull String productPresentationName, @NotNull String defaultServiceUrl, @NotNull String runId) {
    this.isWizard = isWizard;
    this.isStarting = isStarting;
    this.productName = productName;
    this.productPresentationName = productPresentationName;
    this.defaultServiceUrl = defaultServiceUrl;
    this.runId = runId;
  }

  public boolean isStarting() {
    return isStarting;
  }

  public boolean isWizard() {
    return isWizard;
  }

  @NotNull
  public String getProductName() {
    return productName;
  }

  @NotNull
  public String getProductPresentationName() {
    return productPresentationName;
  }

  @NotNull
  public String getDefaultServiceUrl() {
    return defaultServiceUrl;
  }

  @NotNull
  public String getRunId() { return runId; }
}
