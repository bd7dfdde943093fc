/*
 * Supplies the live backend's identity and addresses. The host name and API key come from system
 * properties that are read on every call, so a property set later takes effect on the next call.
 * The support and privacy URLs join getProtocol, the host name and a fixed path.
 */
package de.rendavia.mticket.backend;

/**
 * The one registered backend. The shop server's host name is a setting (system property
 * "mticket.backend.host"); it defaults to this machine, where the shop server replacement runs.
 * The support and privacy pages are web views on that host.
 */
public class BackendWienerlinienLive extends Backend {

    @Override
    public String getHostUrl() {
        // Returns the bare host name, the same value as getHostName.
        return getHostName();
    }

    @Override
    public String getBackendId() {
        return "live";
    }

    @Override
    public String getDisplayName() {
        return "Live";
    }

    @Override
    public String getHostName() {
        return System.getProperty("mticket.backend.host", "localhost");
    }

    @Override
    public String getSupportUrl() {
        return getProtocol() + "://" + getHostName() + "/index.php/mobile/webViews/support";
    }

    @Override
    public String getPrivacyUrl() {
        return getProtocol() + "://" + getHostName() + "/index.php/mobile/webViews/privacy";
    }

    @Override
    public String getAppName() {
        return "MTicket";
    }

    @Override
    public String getApiKey() {
        return System.getProperty("mticket.backend.apikey", "");
    }
}
