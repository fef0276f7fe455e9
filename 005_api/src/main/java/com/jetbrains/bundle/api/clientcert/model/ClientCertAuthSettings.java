/*
 * Carries an enabled flag and an optional list of base64-encoded certificates, copying the list
 * when constructed.
 */
package com.jetbrains.bundle.api.clientcert.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ClientCertAuthSettings {

  private boolean enabled;
  @Nullable
  private List<String> certBase64EncodedList;

  public ClientCertAuthSettings(boolean enabled, @Nullable List<String> certBase64EncodedList) {
    this.enabled = enabled;
    // Null stays null, not empty; otherwise the list is copied so later changes to the caller's
    // list don't show here.
    this.certBase64EncodedList = certBase64EncodedList != null ? new ArrayList<>(certBase64EncodedList) : null;
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Nullable
  public List<String> getCertBase64Encoded() {
    return certBase64EncodedList;
  }
}
