/*
 * Both tests start the main activity against the test shop server and work through Robolectric's
 * shadow of the fragment's WebView. The first calls the WebViewClient callbacks directly, once for
 * a load error and once for a mail link, and reads the dialog and the started intent. The second
 * opens each row of the menu's information list. It fetches the address the WebView was given,
 * checks the page heading against the row's name and goes back before the next row.
 */
package de.rendavia.mticket.fragment.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rendavia.mticket.io.StreamUtils;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.request.ShopServerRule;
import de.rentero.mobile.android.wienerlinien.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An information page: loaded in the WebView; a load error leaves it with the connection dialog,
 * a mail link opens the mail apps.
 * The menu's Information lists the shop's support and privacy pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    @Test
    public void pageIsLoadedAndALoadErrorShowsTheConnectionDialog() {
        RenteroActivity activity = Screens.start();
        InformationFragment page = Screens.show(activity,
                new InformationFragment("https://localhost/resources/info_works", "Works"), InformationFragment.TAG);
        WebView web = (WebView) page.getView().findViewById(R.id.rentero_webview);
        assertEquals("https://localhost/resources/info_works", shadowOf(web).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client answers it with the connection-timeout
        // message in an alert dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://localhost/resources/info_works");
        assertEquals(activity.getString(R.string.error_network_connection_timeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a mail link opens the mail apps with its receiver and subject
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:service@example.org?subject=My%20ticket");
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mail extras are read from the inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("service@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The %20 in the link is decoded, so the subject holds a plain space.
        assertEquals("My ticket", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eachInformationRowOpensItsPageFromTheShop() throws Exception {
        RenteroActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        // Two rows are expected and both indices are opened. Each round first runs pending
        // transactions, because the previous round's back press returns to the info list.
        for (int i = 0; i < 2; i++) {
            activity.getSupportFragmentManager().executePendingTransactions();
            InfoOptionFragment info = (InfoOptionFragment) activity.getSupportFragmentManager().findFragmentByTag(InfoOptionFragment.TAG);
            ListView rows = (ListView) info.getView();
            assertEquals(2, rows.getAdapter().getCount());
            info.onItemClick(rows, null, i, i);
            activity.getSupportFragmentManager().executePendingTransactions();
            WebView web = (WebView) activity.getSupportFragmentManager().findFragmentByTag(InformationFragment.TAG)
                    .getView().findViewById(R.id.rentero_webview);
            // The shadow WebView only records the address it was given, so the test fetches that
            // URL itself and expects the row's name as the page's h1.
            String page = new String(StreamUtils.readFully(new URL(shadowOf(web).getLastLoadedUrl()).openStream()),
                    StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<h1>" + ((BaseOptionItem) rows.getAdapter().getItem(i)).getName() + "</h1>"));
            // Going back brings the info list back for the next row.
            activity.onBackPressed();
        }
    }
}
