package de.rendavia.mticket.fragment.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rentero.mobile.android.wienerlinien.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An information page: loaded in the WebView; a load error leaves it with the connection dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void pageIsLoadedAndALoadErrorShowsTheConnectionDialog() {
        RenteroActivity activity = Screens.start();
        InformationFragment page = Screens.show(activity,
                new InformationFragment("https://localhost/resources/info_works", "Works"), InformationFragment.TAG);
        WebView web = (WebView) page.getView().findViewById(R.id.rentero_webview);
        assertEquals("https://localhost/resources/info_works", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://localhost/resources/info_works");
        assertEquals(activity.getString(R.string.error_network_connection_timeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
