/* Stand-in for the JetBrains Hub client library (jetbrains.jetpass): written from its callers, not the original. */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A Hub service. Fields left null are not sent, so a mostly empty instance is a partial update.
 */
public class ServiceJSON {
    private String id;
    private String secret;
    private String name;
    private String applicationName;
    private String homeUrl;
    private List<String> redirectUris;
    private String vendor;
    private String version;
    private Boolean trusted;
    private LicenseJSON licenseSettings;
    private List<AuthorityHolderJSON> viewers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public Iterable<String> getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(Iterable<String> redirectUris) {
        this.redirectUris = null;
        if (redirectUris != null) {
            this.redirectUris = new ArrayList<>();
            redirectUris.forEach(this.redirectUris::add);
        }
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(Boolean trusted) {
        this.trusted = trusted;
    }

    public LicenseJSON getLicenseSettings() {
        return licenseSettings;
    }

    public void setLicenseSettings(LicenseJSON licenseSettings) {
        this.licenseSettings = licenseSettings;
    }

    public List<AuthorityHolderJSON> getViewers() {
        return viewers;
    }

    public void setViewers(List<AuthorityHolderJSON> viewers) {
        this.viewers = viewers;
    }

    /** The older name of the viewers: the groups that see the service in the header. */
    public List<UserGroupJSON> getHeaderVisibleGroups() {
        if (viewers == null) {
            return null;
        }
        List<UserGroupJSON> groups = new ArrayList<>();
        for (AuthorityHolderJSON viewer : viewers) {
            UserGroupJSON group = new UserGroupJSON();
            group.setId(viewer.getId());
            groups.add(group);
        }
        return groups;
    }

    public void setHeaderVisibleGroups(List<UserGroupJSON> groups) {
        viewers = groups == null ? null : new ArrayList<>(groups);
    }

    @Override
    public String toString() {
        return "ServiceJSON{id=" + id + ", name=" + name + ", homeUrl=" + homeUrl + ", redirectUris=" + redirectUris
                + ", trusted=" + trusted + "}";
    }
}
