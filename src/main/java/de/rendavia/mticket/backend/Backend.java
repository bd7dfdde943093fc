/*
 * Describes one backend the app can talk to. Subclasses supply the host, ids, names and API key,
 * and this base class turns them into every service URL, the user agent and the signed upload
 * addresses. Request URLs are built from the protocol, getHostName and a fixed mobileService
 * prefix. Upload URLs add a hash of the host URL, the version and the path. The static flags fix
 * feature switches the same way for all backends, while the instance flags give per-backend
 * defaults that subclasses may override. The sort index is the only field with a setter, and it is
 * written when the backend list is ordered.
 */
package de.rendavia.mticket.backend;

import android.os.Build;

import de.rendavia.mticket.util.HashUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Abstract base class for an application backend. Subclasses define backend specific parameters.
 * The active Backend instance is held by BackendManager.
 */
public abstract class Backend {

    protected static final String TAG = Backend.class.getSimpleName();

    /**
     * Both layout block names are fixed here and are read only through the final getters
     * getLayoutBlock and getLayoutBlockNoBg, so a subclass cannot change them.
     */
    private String defaultLayoutBlock = "rentero_layoutblock_default";
    private String defaultLayoutBlockNoBg = "rentero_layoutblock_default_no_bg";

    private String token = null;

    /**
     * Position of this backend in the ordered list. BackendRegistry.sortBackends writes it and
     * BackendSortComparator reads it, so until getBackends has run it keeps its default of 0.
     */
    private int sortIndex = 0;

    /**
     * Static, so every backend reports the same value. The same string goes into the user agent
     * and into every upload signature built by signParameter.
     */
    public static String getVersion() {
        return "2017.10";
    }

    /**
     * Used only as text: it starts the user agent and the hashed signature input. The request URLs
     * themselves are built from getHostName.
     */
    public abstract String getHostUrl();

    public abstract String getBackendId();

    public abstract String getDisplayName();

    /**
     * Passed as the host argument of java.net.URL, with protocol and path supplied separately, so
     * it is the host part of every URL built below.
     */
    public abstract String getHostName();

    /**
     * Joins fixed parts with slashes, then adds device, platform and OS in parentheses. For
     * example, backend id "b" on a device reporting manufacturer Acme, device d1, model M1,
     * release 8.0 and SDK 26 gives "<hostUrl>/3.10.1/<version>/b (Acme d1 - 'M1'; Android; 8.0,
     * SDK: 26)". The method is final, so all backends share this format.
     */
    public final String getUserAgent() {
        return getHostUrl() + "/" + "3.10.1" + "/" + getVersion() + "/"
                + getBackendId() + " (" + getDeviceName() + "; " + getPlatformName()
                + "; " + getOsVersionString() + ")";
    }

    public abstract String getAppName();

    /**
     * With manufacturer "Acme", device "d1" and model "M1" this yields "Acme d1 - 'M1'"; the model
     * is the only part set in single quotes.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'";
    }

    public static String getPlatformName() {
        return "Android";
    }

    /**
     * Gives the release string followed by the API level, e.g. "8.0, SDK: 26".
     */
    public static String getOsVersionString() {
        return Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT;
    }

    /**
     * A static flag. Static methods are hidden, not overridden, so a call through Backend always
     * returns this value whatever backend is active. The same holds for every static flag in this
     * class.
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * Used both as the mobileService endpoint in getManifestUrl and as the path hashed for
     * getManifestUploadUrl.
     */
    private String manifestPath = "manifest";

    private String productPath = "product";

    private String signParameter(String path) {
        final String urlToHash = getHostUrl() + "|" + getVersion() + "|" + path;
        return HashUtil.hash(urlToHash);
    }

    public static boolean isOnlineCheckEnabled() {
        return true;
    }

    public static boolean isOfflineMode() {
        return false;
    }

    private String messagesPath = "messages";

    /**
     * An instance flag, so a subclass can override it, unlike the static flags.
     */
    public boolean hasExtraFeature() {
        return false;
    }

    /**
     * Static and fixed, so crash reports go to the same address for every backend.
     */
    public static String getCrashReportUrl() {
        return "https://crashreport.example/crashreport.php/crashreport/newCrashReport.json";
    }

    public static boolean isAnalyticsEnabled() {
        return true;
    }

    public abstract String getApiKey();

    /**
     * Never reassigned in this class, so every URL below uses https.
     */
    private String protocol = "https";

    public final String getProtocol() {
        return protocol;
    }

    private URL buildUrl(final String path) {
        URL url = null;

        try {
            url = new URL(protocol, getHostName(), "/index.php/mobileService/" + path);
        } catch (final MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    public final URL getManifestUrl() {
        return buildUrl(manifestPath);
    }

    /**
     * Upload URLs have the form /uploads/mobile/<fileName>/<signature> on the same host, signed
     * here with the manifest path. fileName is concatenated without encoding, so a slash in it
     * adds more path segments. Returns null on MalformedURLException.
     */
    public final URL getManifestUploadUrl(final String fileName) {
        URL url = null;

        try {
            // generate the second part of the url
            final String secondPartPath = signParameter(manifestPath);
            url = new URL(protocol, getHostName(), "/uploads/mobile/"
                    + fileName + "/" + secondPartPath);
        } catch (final MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    public final URL getProductUrl() {
        return buildUrl(productPath);
    }

    /**
     * Same layout as getManifestUploadUrl, but signed with the product path, so the last segment
     * differs from the manifest one.
     */
    public final URL getProductUploadUrl(final String fileName) {
        URL url = null;

        try {
            // generate the second part of the url
            final String secondPartPath = signParameter(productPath);
            url = new URL(protocol, getHostName(), "/uploads/mobile/"
                    + fileName + "/" + secondPartPath);
        } catch (final MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    /**
     * Same layout again, signed with the messages path.
     */
    public final URL getMessagesUploadUrl(final String fileName) {
        URL url = null;

        try {
            // generate the second part of the url
            final String secondPartPath = signParameter(messagesPath);
            url = new URL(protocol, getHostName(), "/uploads/mobile/"
                    + fileName + "/" + secondPartPath);
        } catch (final MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    public final URL getProductPresetsUrl() {
        return buildUrl("productPresets");
    }

    public final URL getCartPriceUrl() {
        return buildUrl("cartPrice");
    }

    public final URL getBuyUrl() {
        return buildUrl("buy");
    }

    public final URL getSyncUrl() {
        return buildUrl("sync");
    }

    public final URL getTicketUrl() {
        return buildUrl("ticket");
    }

    public final URL getLogUrl() {
        return buildUrl("log");
    }

    public final URL getResourceListUrl() {
        return buildUrl("resource_list");
    }

    /**
     * Endpoint names may contain slashes, which gives nested paths such as
     * /index.php/mobileService/payment_method/list.
     */
    public final URL getPaymentMethodListUrl() {
        return buildUrl("payment_method/list");
    }

    public final URL getPaymentMethodEvalUrl() {
        return buildUrl("payment_method/eval");
    }

    public final URL getPaymentMethodAddUrl() {
        return buildUrl("payment_method/add");
    }

    public final URL getPaymentMethodRemoveUrl() {
        return buildUrl("payment_method/remove");
    }

    public final URL getPaymentMethodSetDefaultUrl() {
        return buildUrl("payment_method/set_default");
    }

    public final URL getCustomerFieldsUrl() {
        return buildUrl("customer/fields");
    }

    public final URL getCustomerSaveUrl() {
        return buildUrl("customer/save");
    }

    public final URL getCustomerCreditUrl() {
        return buildUrl("customer/credit");
    }

    public final URL getCustomerPasswordResetUrl() {
        return buildUrl("customer/password/reset");
    }

    public final URL getLoginCredentialsFieldsUrl() {
        return buildUrl("customer/login/credentials/fields");
    }

    public final URL getLoginCredentialsSaveUrl() {
        return buildUrl("customer/login/credentials/save");
    }

    public final URL getEmailConfirmationSendUrl() {
        return buildUrl("customer/confirmation/email/send");
    }

    public final URL getConnectAuthorizeUrl() {
        return buildUrl("connect/authorize");
    }

    public final URL getConnectListUrl() {
        return buildUrl("connect/list");
    }

    public final URL getConnectRevokeUrl() {
        return buildUrl("connect/revoke");
    }

    public final URL getExternalProductUrl() {
        return buildUrl("product/external");
    }

    public final URL getRequestReceiptUrl() {
        return buildUrl("requestReceipt");
    }

    /**
     * Unlike buildUrl, this path sits directly under /index.php/ and not under mobileService. It
     * too returns null on MalformedURLException.
     */
    public final URL getAppReEntryFallbackUrl() {
        URL url = null;
        final String path = "mobile/webViews/appReEntryFallback";

        try {
            url = new URL(protocol, getHostName(), "/index.php/" + path);
        } catch (final MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    /**
     * Instance flags like this one give the default that applies whenever a subclass does not
     * override it.
     */
    public boolean isSingleSignOn() {
        return false;
    }

    public boolean isPrepaidOnly() {
        return false;
    }

    public final URL getMessagesUrl() {
        return buildUrl(messagesPath);
    }

    public static boolean isMultiLanguage() {
        return false;
    }

    public static boolean isBetaFeatureEnabled() {
        return false;
    }

    /**
     * Returns null, so callers must accept a missing contact. The same applies to getSupportPhone,
     * getSupportUrl and getPrivacyUrl.
     */
    public static String getSupportEmail() {
        return null;
    }

    public static String getSupportPhone() {
        return null;
    }

    public String getSupportUrl() {
        return null;
    }

    public String getPrivacyUrl() {
        return null;
    }

    /**
     * The formatter has no time zone set, so the fixed day is parsed as local midnight in the
     * device's default zone and returned as epoch milliseconds. getBackendTimeZone is not applied
     * here. If parsing threw, the result would stay 0.
     */
    public long getFixedStartDate() {
        final SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        long date = 0;
        try {
            date = fmt.parse("01.01.2017").getTime();
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Static and fixed, so every backend shares this zone regardless of the device setting.
     */
    public static TimeZone getBackendTimeZone() {
        return TimeZone.getTimeZone("Europe/Berlin");
    }

    public static boolean supportsVouchers() {
        return true;
    }

    public static boolean supportsCoupons() {
        return true;
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public boolean isGuestCheckout() {
        return false;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isSeasonTicketAllowed() {
        return false;
    }

    public static boolean supportsCashless() {
        return false;
    }

    public static boolean supportsInvoice() {
        return false;
    }

    public static boolean isTicketTransferAllowed() {
        return false;
    }

    public static boolean hasSeatReservation() {
        return false;
    }

    public static boolean isWebCheckout() {
        return false;
    }

    public static boolean usesRegionalTariff() {
        return false;
    }

    public static boolean showsBikeFee() {
        return false;
    }

    public static boolean supportsSubscription() {
        return false;
    }

    public static boolean isBoardingPassEnabled() {
        return false;
    }

    public boolean isGroupBookingAllowed() {
        return false;
    }

    public static boolean isPushEnabled() {
        return false;
    }

    public static boolean isLoginRequired() {
        return false;
    }

    public static boolean isRoundTripAllowed() {
        return false;
    }

    public static boolean isCompactLayout() {
        return false;
    }

    public static boolean hasTicketPdf() {
        return false;
    }

    public static boolean isBarcodeShown() {
        return false;
    }

    public static boolean usesCustomFonts() {
        return false;
    }

    public static boolean showsPriceInfo() {
        return true;
    }

    /**
     * Written by BackendRegistry.sortBackends before the list is sorted. The value stays on the
     * instance until the next sort overwrites it.
     */
    public final void setSortIndex(final int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public final int getSortIndex() {
        return this.sortIndex;
    }

    public final String getLayoutBlock() {
        return defaultLayoutBlock;
    }

    public final String getLayoutBlockNoBg() {
        return defaultLayoutBlockNoBg;
    }

    public static boolean hasMapView() {
        return true;
    }

    public static boolean isNewsEnabled() {
        return false;
    }

    public static boolean hasTimetable() {
        return false;
    }

    public static boolean showsTicketList() {
        return true;
    }

    public static boolean isExperimental() {
        return false;
    }

    public static boolean isAccountRequired() {
        return false;
    }

    public static boolean isGpsTracking() {
        return false;
    }

    public static boolean isOfflineAllowed() {
        return false;
    }

    public static boolean isAutoUpdateEnabled() {
        return false;
    }

    public static boolean isSearchAllowed() {
        return false;
    }

    public static boolean isAutoLoginAllowed() {
        return false;
    }

    public static boolean isSearchEnabled() {
        return false;
    }

    public static boolean isCartEnabled() {
        return false;
    }

    public static boolean isCartHidden() {
        return true;
    }

    public static boolean isProductListDisabled() {
        return false;
    }

    public static boolean isShortProductListDisabled() {
        return false;
    }

    public static boolean isFingerprintConfirmationDisabled() {
        return false;
    }

    public static boolean isVoucherButtonEnabled() {
        return false;
    }

    public static boolean isVoucherEnabled() {
        return false;
    }

    public static boolean isShopEnabled() {
        return true;
    }

    public static boolean isPurchaseDisabled() {
        return false;
    }

    public static boolean isJourneyPlannerEnabled() {
        return false;
    }

    public static boolean isTicketRefundAllowed() {
        return false;
    }

    public static boolean usesFlatProductList() {
        return false;
    }

    public static boolean getHideReceiptOption() {
        return false;
    }

    public static boolean getHideBuyAgainOption() {
        return false;
    }

    public static boolean isNfcEnabled() {
        return false;
    }

    public boolean isQuickBuyFabEnabled() {
        return false;
    }

    public boolean isQuickBuyEnabled() {
        return false;
    }

    public boolean isPriceValidationEnabled() {
        return true;
    }

    public boolean isAnonymousPurchaseEnabled() {
        return true;
    }

    public boolean isExpiredTabEnabled() {
        return true;
    }

    public boolean isTicketDownloadEnabled() {
        return true;
    }

    public boolean isTicketSharingEnabled() {
        return false;
    }

    public boolean isTicketRefreshEnabled() {
        return true;
    }

    /*
     * Hooks called at start, on entering the tab, on station and location use, on a voucher link
     * and on a new purchase. The backend configuration keeps no state for them, so they have
     * nothing to do.
     */

    public static void refreshBackend() {
    }

    public static void ensureGeolocation() {
    }

    public static void ensureLoaded() {
    }

    public static void onEnterTab() {
    }

    public void ensureDefaults() {
    }

    public void clearVoucherState() {
    }

    public void resetBuyState() {
    }

}
