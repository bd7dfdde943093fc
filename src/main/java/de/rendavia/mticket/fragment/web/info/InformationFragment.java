/*
 * A WebViewFragment whose only change is its client: a plain SslAwareWebViewClient built from the
 * host activity, with this fragment set as its error listener. URL loading and every other
 * behaviour come from the base class unchanged.
 */
package de.rendavia.mticket.fragment.web.info;

import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.SslAwareWebViewClient;
import de.rendavia.mticket.fragment.web.WebViewFragment;

/**
 * An information page inside the app; load errors show the connection dialog.
 */
public class InformationFragment extends WebViewFragment {

    public static final String TAG = InformationFragment.class.getSimpleName();

    public InformationFragment() {
    }

    /**
     * url and headline go straight to the WebViewFragment constructor.
     */
    public InformationFragment(String url, String headline) {
        super(url, headline);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // Built from getActivity, so this must run while the fragment is attached.
        SslAwareWebViewClient client = new SslAwareWebViewClient(getActivity());
        client.setErrorListener(this);
        return client;
    }
}
