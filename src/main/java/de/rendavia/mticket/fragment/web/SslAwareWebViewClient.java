/*
 * Handles the WebView's navigation, authentication, SSL and error callbacks for the web fragments.
 * Navigations are intercepted when offline and for mail, phone and PDF links. HTTP auth challenges
 * are answered from credentials stored in the app database. SSL errors raise a dialog whose
 * buttons hand the SslErrorHandler to SslProceedListener, SslCancelClickListener or
 * SslDetailsClickListener, and load errors are passed on to the listener set with
 * setErrorListener.
 */
package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.storage.LogReporter;
import de.rendavia.mticket.storage.common.HttpAuthStorage;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.htaccess.HttpAuthEntry;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.log.LogLevel;
import de.rentero.mobile.android.wienerlinien.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class SslAwareWebViewClient
        extends WebViewClient
        implements WebErrorListener {
    private static final String TAG = SslAwareWebViewClient.class.getSimpleName();
    /**
     * Package-visible so the SSL dialog listeners can build their dialogs and strings from it.
     */
    final Context context;
    /**
     * Optional; while null, onReceivedError leaves error handling to the WebView.
     */
    private WebErrorListener errorListener;

    public SslAwareWebViewClient(Context ctx) {
        this.context = ctx;
    }

    public final void setErrorListener(WebErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Returning true stops the WebView from loading the URL itself; false lets it load normally.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ConnectivityManager cm = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE));

        boolean ret = false;

        // With no active network, or one not in CONNECTED state, every navigation is swallowed; if
        // the connectivity service is unavailable this check is skipped.
        if (cm != null && (cm.getActiveNetworkInfo() == null
                || cm.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED)) {
            ret = true;
        } else if (url.startsWith("mailto:")) {
            // Turns the mailto URL into the key=value;... format that sendMailTo parses:
            // "mailto:X?subject=S" becomes "receiver=X;subject=S;".
            this.sendMailTo("receiver=" + url.substring(7, url.length()).replaceFirst("\\?", ";").replace('&', ';') + ";");
            ret = true;
        } else if (url.startsWith("tel:")) {
            // tel links are consumed without any further action.
            ret = true;
        } else if (url.endsWith("pdf") && !url.contains("docs.google.com")) {
            String googleDocsUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            view.loadUrl(googleDocsUrl);
            ret = true;
        }

        return ret;
    }

    /**
     * Splits the statement on ";" and then "=", keeping only pairs with exactly two parts, so a
     * value that itself contains "=" is dropped; unknown keys are ignored and missing ones stay
     * empty.
     */
    private void sendMailTo(String statement) {
        String mailSubject = "";
        String mailReceiver = "";
        String[] check = statement.split(";");

        for (int c = 0; c < check.length; c++) {
            String[] conditionSplit = check[c].split("=");

            if (conditionSplit.length == 2) {
                if (conditionSplit[0].equals("receiver")) {
                    mailReceiver = Uri.decode(conditionSplit[1]);
                } else if (conditionSplit[0].equals("subject")) {
                    mailSubject = Uri.decode(conditionSplit[1]);
                }
            }

        }

        // Sent through a chooser, so the user picks the mail app; the single receiver and subject
        // are URL-decoded first.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailReceiver});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        this.context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Answers the challenge with the first stored entry matching host and realm, or cancels and
     * reports a warning log entry when none exists.
     */
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        try {
            // The dummy scheme lets java.net.URI parse the host string, and getHost then returns
            // the bare host name without any port.
            URI uri = new URI("my://" + host);
            HttpAuthStorage storage = new HttpAuthStorage(this.context, DatabaseHelper.getInstance(this.context));
            List<HttpAuthEntry> storageEntries = storage.findEntries(uri.getHost(), realm);
            if (storageEntries.size() > 0) {
                HttpAuthEntry httpAuthEntry = storageEntries.get(0);
                handler.proceed(httpAuthEntry.getUsername(), httpAuthEntry.getPassword());
            } else {
                String title = "onReceivedHttpAuthRequest: No HtaccesStorageEntry found for host " + host + " with realm \"" + realm + "\"";
                LogEntry logEntry = new LogEntry(LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries");
                String details = "Found no HtaccessStorageEntries for host " + host + " with realm \"" + realm + "\"";
                logEntry.setDetails(details);
                LogReporter logReporter = new LogReporter(this.context, DatabaseHelper.getInstance(this.context));
                logReporter.report(logEntry);
                handler.cancel();
            }
        } catch (URISyntaxException e) {
            Logger.log(TAG, "onReceivedHttpAuthRequest: URISyntaxException" + e.getMessage());
            handler.cancel();
        }

    }

    /**
     * Does not decide by itself: the dialog's buttons proceed, cancel, or open the certificate
     * details.
     */
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        BackendManager.getActiveBackend();
        Backend.isOnlineCheckEnabled();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.ssl_error_title).
                setMessage(this.context.getString(R.string.ssl_error_msg_pre) + "\n" + this.describeSslError(error)).
                setPositiveButton(R.string.ssl_error_btn_positive, new SslProceedListener(this, handler)).
                setNegativeButton(R.string.ssl_error_btn_negative, new SslCancelClickListener(this, handler)).
                setNeutralButton(R.string.ssl_error_btn_neutral, new SslDetailsClickListener(this, error, builder));
        builder.show();
    }

    /**
     * Maps the primary SSL error code to a localized message; codes without their own message show
     * the raw number in the generic text.
     */
    String describeSslError(SslError error) {
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                return this.context.getString(R.string.ssl_error_msg_not_yet_valid);

            case SslError.SSL_EXPIRED:
                return this.context.getString(R.string.ssl_error_msg_expired);

            case SslError.SSL_IDMISMATCH:
                return this.context.getString(R.string.ssl_error_msg_id_mismatch);

            case SslError.SSL_UNTRUSTED:
                return this.context.getString(R.string.ssl_error_msg_untrusted);

            default:
                return this.context.getString(R.string.ssl_error_msg_unknown, String.valueOf(error.getPrimaryError()));
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        CookieManager.getInstance().getCookie(url);
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public final void onLoadError(int errorCode) {
    }

    /**
     * Stops the page before notifying the listener, so its reaction, such as going back, isn't
     * raced by the failing load.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (this.errorListener != null) {
            view.stopLoading();
            this.errorListener.onLoadError(errorCode);
        }
    }
}
