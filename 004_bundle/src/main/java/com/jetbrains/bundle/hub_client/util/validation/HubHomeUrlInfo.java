/*
 * Immutable pair of a hub home URL and whether it is available, set once in the constructor.
 */
package com.jetbrains.bundle.hub_client.util.validation;

@SuppressWarnings("unused")
public class HubHomeUrlInfo {

  private String hubHomeUrl;
  private boolean hubHomeUrlIsAvailable;

  public HubHomeUrlInfo(String hubHomeUrl, boolean hubHomeUrlIsAvailable) {
    this.hubHomeUrl = hubHomeUrl;
    this.hubHomeUrlIsAvailable = hubHomeUrlIsAvailable;
  }
  
  public String getHubHomeUrl() {
    return hubHomeUrl;
  }

  public boolean isHubHomeUrlIsAvailable() {
    return hubHomeUrlIsAvailable;
  }
}
