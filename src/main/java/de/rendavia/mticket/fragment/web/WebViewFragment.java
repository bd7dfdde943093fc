/*
 * Base fragment that shows the URL from its arguments in a WebView and lets subclasses supply the
 * WebViewClient. Arguments drive it: "redirect_url" is required, while "headline", "zoom_enabled"
 * and "zoom_density" are optional with defaults. While started it is registered as the activity's
 * back handler, so back steps through WebView history first. Connection errors from the client
 * arrive in onLoadError, which goes back or pops the fragment and shows an error dialog. On view
 * teardown it clears stored form data and HTTP auth credentials and stops loading.
 */
package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import de.rendavia.mticket.Availability;
import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Fragment showing a web page in a WebView.
 */
public abstract class WebViewFragment
        extends TicketBaseFragment
        implements View.OnTouchListener, Availability, WebErrorListener {

    /** Debug */
    public static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Set in onCreateView and used by the lifecycle, back and error methods; null before the view
     * exists.
     */
    private WebView webView = null;

    /**
     * Constructor, used by default android-fragment-initialization
     */
    public WebViewFragment() {
        // Constructors without parameters are necessary, when using Android Fragments
    }

    /**
     * Constructor
     *
     * @param url URL of the website to display
     */
    public WebViewFragment(String url) {
        // An empty headline makes the navigation title blank rather than missing.
        this(url, "");
    }

    /**
     * Constructor
     *
     * @param url      URL of the website to display
     * @param name Headline shown in the navigation
     */
    public WebViewFragment(String url, String name) {
        // Stored in the arguments bundle so the URL and headline survive fragment re-creation,
        // which uses the no-arg constructor.
        Bundle args = this.initArguments();
        args.putString("redirect_url", url);
        args.putString("headline", name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.fragment_view_web, container, false);
        this.webView = (WebView) rl.findViewById(R.id.rentero_webview);
        String redirect_url;

        // Without the URL argument the view cannot be built, so this fails right away with a
        // RuntimeException.
        if ((this.hasArguments()) && (this.getArguments().containsKey("redirect_url"))) {
            redirect_url = this.getArguments().getString("redirect_url");
        } else {
            throw new RuntimeException("No Argument 'URL' found! You have to provide this argument here.");
        }

        if (this.webView != null) {
            // The subclass's client is installed before any URL is loaded, so the first navigation
            // already goes through it.
            this.webView.setWebViewClient(createWebViewClient());
            this.webView.setWebChromeClient(new LoadProgressChromeClient(this));
            this.webView.setOnTouchListener(this);
            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            this.webView.getSettings().setAppCacheEnabled(false);
            this.webView.getSettings().setJavaScriptEnabled(true);
            // Zoom controls, zoom support and the wide viewport all follow the single zoom_enabled
            // flag.
            this.webView.getSettings().setBuiltInZoomControls(this.isZoomEnabled());
            this.webView.getSettings().setSupportZoom(this.isZoomEnabled());
            this.webView.getSettings().setUseWideViewPort(this.isZoomEnabled());
            this.webView.getSettings().setDefaultZoom(this.getZoomDensity());
            this.webView.getSettings().setSaveFormData(false);

            // Password saving is turned off only on API levels where it can still be set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.webView.getSettings().setSavePassword(false);
            }
        }

        // A saved state restores the previous history and page instead of loading the start URL
        // again.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(redirect_url);
        }

        return rl;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, where clearBackHandler removes it.
        mActivity.setBackHandler(this);
    }

    @Override
    public void onStop() {
        mActivity.clearBackHandler(this);
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle that onCreateView hands back to
        // restoreState.
        this.webView.saveState(outState);

        // On Lollipop and later the cookies are written to storage now, so they outlive the
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears stored form data and HTTP auth credentials whenever the view is torn down, so
        // nothing entered on the page stays in the WebView database.
        WebViewDatabase database = WebViewDatabase.getInstance(this.getActivity());
        if (database != null) {
            if (database.hasFormData()) {
                database.clearFormData();
            }

            if (database.hasHttpAuthUsernamePassword()) {
                database.clearHttpAuthUsernamePassword();
            }

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) && (database.hasUsernamePassword())) {
                database.clearUsernamePassword();
            }
        }

        if (this.webView != null) {
            this.webView.stopLoading();
        }

        super.onDestroyView();
    }

    /**
     * Gives the touched view focus on press and release so page inputs can receive keyboard input;
     * returning false leaves the touch to the WebView.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }

        return false;
    }

    @Override
    public boolean isAvailable() {
        // Used as the back handler check: true means back was consumed by moving back in WebView
        // history, false lets the normal back handling run.
        return this.goBackInWebView();
    }

    private boolean goBackInWebView() {
        boolean ret;

        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    protected void popFragment() {
        this.getEosFragmentManager().popBackStack();
    }

    @Override
    protected void setupNavigation() {
        this.getNavigationController().setTitle(this.getHeadline());
        this.getNavigationController().update();
    }

    protected final String getHeadline() {
        // Falls back to an empty string when there are no arguments, no key, or a null value.
        return (this.hasArguments()) && (this.getArguments().containsKey("headline")) && (this.getArguments().getString("headline") != null) ?
                this.getArguments().getString("headline") : "";
    }

    private WebSettings.ZoomDensity getZoomDensity() {
        WebSettings.ZoomDensity density;
        try {
            // Check, if zoom density is specified
            density = WebSettings.ZoomDensity.MEDIUM;
            // The argument must name a ZoomDensity constant; an unknown or null name throws and
            // the catch falls back to MEDIUM.
            if ((this.hasArguments()) && (this.getArguments().containsKey("zoom_density"))) {
                density = WebSettings.ZoomDensity.valueOf(this.getArguments().getString("zoom_density"));
            }
        } catch (Exception e) {
            density = WebSettings.ZoomDensity.MEDIUM;
        }
        return density;
    }

    private boolean isZoomEnabled() {
        // Zoom is on unless the argument exists and is explicitly false.
        return (!this.hasArguments()) || (!this.getArguments().containsKey("zoom_enabled")) ||
                (this.getArguments().getBoolean("zoom_enabled", true));
    }

    @Override
    public final void onLoadError(int errorCode) {
        // Only connection, timeout and host lookup failures are handled; other codes are ignored.
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_HOST_LOOKUP:
                // Steps back to the previous page if there is one, otherwise removes the whole
                // fragment, and in both cases still shows the error dialog.
                if (!this.goBackInWebView()) {
                    this.popFragment();
                }

                final AlertDialog.Builder builder = ErrorDialogFactory.createErrorBuilder(getContext(), new HttpResponseStatus(2));

                // The neutral button gets OpenSettingsListener so the user can go from the dialog
                // to the settings.
                builder.setNeutralButton(R.string.dialog_set, new OpenSettingsListener(this));

                builder.create().show();
        }

    }

    /**
     * Called once per onCreateView; the client should report errors through this fragment's
     * onLoadError.
     */
    protected abstract WebViewClient createWebViewClient();
}
