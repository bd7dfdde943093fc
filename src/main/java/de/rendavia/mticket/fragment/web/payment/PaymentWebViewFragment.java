/*
 * Loads a payment page in a WebViewFragment, optionally by POSTing form data once on first
 * creation, and watches every navigation for a link whose scheme is not http or https. That link
 * ends the flow in onDone, which wraps it in an ACTION_VIEW intent, removes this fragment and then
 * delivers RESULT_OK to the target fragment, if there is one. The post data and zoom flag are
 * stored in the arguments by the four-argument constructor, so they survive recreation.
 */
package de.rendavia.mticket.fragment.web.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.SslAwareWebViewClient;
import de.rendavia.mticket.fragment.web.WebViewFragment;
import de.rentero.mobile.android.wienerlinien.R;

import java.nio.charset.Charset;

/**
 * A payment page inside the app (a buy or the registration of a payment method). When the page
 * leads to the app's done link (a link that is not http/https), the fragment closes and returns
 * RESULT_OK to its target fragment with the EXTRA_EXTRAS Bundle of its arguments.
 */
public class PaymentWebViewFragment extends WebViewFragment {

    public static final String TAG = PaymentWebViewFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = PaymentWebViewFragment.class.getName();

    /**
     * Prefixed with the class name so it cannot collide with other keys in the same arguments
     * Bundle.
     */
    private static final String ARG_POST_DATA = PaymentWebViewFragment.class.getName() + ".POST_DATA";

    public PaymentWebViewFragment() {
    }

    /**
     * @param postData POSTed to the url when given
     * @param zoom whether the page can be zoomed
     */
    public PaymentWebViewFragment(String url, String postData, String title, boolean zoom) {
        super(url, title);
        initArguments().putString(ARG_POST_DATA, postData);
        initArguments().putBoolean("zoom_enabled", zoom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String postData = getArguments().getString(ARG_POST_DATA);
        // A non-null saved state means the fragment was recreated, so the form is not POSTed
        // again; with no post data the base class loads the page.
        if (savedInstanceState == null && postData != null) {
            // The layout must contain a WebView with the id rentero_webview, or the cast or the
            // call that follows fails.
            WebView webView = (WebView) view.findViewById(R.id.rentero_webview);
            webView.postUrl(getArguments().getString("redirect_url"), postData.getBytes(Charset.forName("UTF-8")));
        }
        return view;
    }

    @Override
    protected WebViewClient createWebViewClient() {
        SslAwareWebViewClient client = new SslAwareWebViewClient(getActivity()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A relative URL has a null scheme, and equalsIgnoreCase(null) is false, so it
                // counts as a done link too. "HTTPS" matches regardless of case.
                String scheme = Uri.parse(url).getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    onDone(Uri.parse(url));
                    // Returning true stops the WebView from trying to load the done link itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        client.setErrorListener(this);
        return client;
    }

    final void onDone(Uri doneUrl) {
        Intent data = new Intent(Intent.ACTION_VIEW, doneUrl);
        Bundle extras = getArguments().getParcelable(EXTRA_EXTRAS);
        data.putExtra(EXTRA_EXTRAS, extras);
        popFragment();
        // Without a target fragment the page still closes, but no result is delivered.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
