/*
 * Holds whether certificate authentication is enabled and a list of certificate strings,
 * defaulting to disabled with an empty list.
 */
package com.jetbrains.bundle.client.model;

import java.util.Collections;
import java.util.List;

public class CertificateAuthSettingsJSON {
    private boolean enabled;
    private List<String> certBase64DerList;

    public CertificateAuthSettingsJSON() {
        this(false, Collections.<String>emptyList());
    }

    public CertificateAuthSettingsJSON(boolean enabled, List<String> certBase64Der) {
        this.enabled = enabled;
        // Stores an unmodifiable view, or keeps null as null; the setter below stores the given
        // list as it is, without wrapping.
        this.certBase64DerList = certBase64Der != null ? Collections.unmodifiableList(certBase64Der) : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getCertBase64Der() {
        return certBase64DerList;
    }

    public void setCertBase64Der(List<String> certBase64DerList) {
        this.certBase64DerList = certBase64DerList;
    }
}
