/*
 * Mutable bean with a no-argument constructor describing an external hub: its URL, service id,
 * whether the service is verified, and a home URL with its availability. The public constants name
 * each property as a string key.
 */
package com.jetbrains.bundle.hub_client.util.validation;

public class ExternalHubInfo {

  public static final String HUB_URL_PROPERTY = "hubUrl";
  public static final String HUB_HOME_URL_PROPERTY = "hubHomeUrl";
  public static final String HUB_HOME_URL_IS_AVAILABLE_PROPERTY = "hubHomeUrlIsAvailable";
  public static final String SERVICE_ID_PROPERTY = "serviceId";
  public static final String SERVICE_IS_VERIFIED_PROPERTY = "isVerified";

  private String hubUrl;
  private String serviceId;
  /**
   * A primitive, so it is false until setIsVerified is called and can never be null.
   */
  private boolean isVerified;
  private String hubHomeUrl;
  /**
   * A wrapper Boolean, so null here means availability was never set, unlike isVerified.
   */
  private Boolean hubHomeUrlIsAvailable;

  @SuppressWarnings("unused")
  public ExternalHubInfo() {}

  public String getHubUrl() {
    return hubUrl;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public boolean isVerified() {
    return isVerified;
  }

  public void setIsVerified(boolean isVerified) {
    this.isVerified = isVerified;
  }

  public String getHubHomeUrl() {
    return hubHomeUrl;
  }

  public void setHubHomeUrl(String hubHomeUrl) {
    this.hubHomeUrl = hubHomeUrl;
  }

  public Boolean getHubHomeUrlIsAvailable() {
    return hubHomeUrlIsAvailable;
  }

  public void setHubHomeUrlIsAvailable(Boolean hubHomeUrlIsAvailable) {
    this.hubHomeUrlIsAvailable = hubHomeUrlIsAvailable;
  }
}
