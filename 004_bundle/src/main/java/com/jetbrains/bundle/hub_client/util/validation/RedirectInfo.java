/*
 * Pairs a checked URL with the absolute URL it redirects to, stored as validation additional info.
 */
package com.jetbrains.bundle.hub_client.util.validation;

public class RedirectInfo {
  private String url;
  private String redirectUrl;

  public RedirectInfo(String url, String redirectUrl) {
    this.url = url;
    this.redirectUrl = redirectUrl;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public String getUrl() {
    return url;
  }
}
