/*
 * Drives RenteroTicketActivity under Robolectric with tickets stored by TestTickets. The tests
 * check the launch guards, the header areas and HTML pages, gradient drawing, the signature
 * failure dialog with its reload, the weekly IPSI colour, and the dialog shown when a ticket
 * expires. show opens the activity for a ticket id through the ticket extra. pages joins the HTML
 * of every page view, and click presses a dialog button and then runs the main looper. Every test
 * opens its own test database first.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.rendavia.mticket.common.CryptoHelper;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.clock.AnalogClockView;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RenteroTicketActivityTest {

    private static final long HOUR = 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume, so its views and dialogs exist
     * on return.
     */
    private static RenteroTicketActivity show(String ticketId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenteroTicketActivity.class);
        return Robolectric.buildActivity(RenteroTicketActivity.class, intent.putExtra("ticket", ticketId)).setup().get();
    }

    /**
     * Joins the HTML last loaded into each WebView child of the pager. A child that is not a
     * WebView would make the cast fail.
     */
    private static String pages(TicketPager pager) {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            html.append(shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data);
        }
        return html.toString();
    }

    /**
     * Idling the main looper runs the work posted by the click, such as dismissing or finishing,
     * before the test asserts anything.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensOnlyAStoredTicketWithAValidityPeriod() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        String ticket = TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default");
        // This ticket ends an hour before it starts.
        String undated = TestTickets.store(context, "2", now, now - HOUR, true, "default");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RenteroTicketActivity.launch(host, ticket);
        // getNextStartedActivity consumes the intent, so the later null checks see only new
        // starts.
        assertEquals(ticket, shadowOf(host).getNextStartedActivity().getStringExtra("ticket"));
        // Both a ticket whose validity ends before it begins and an id that was never stored must
        // throw TicketActivityException without starting anything.
        for (String id : new String[]{undated, "9_live"}) {
            try {
                RenteroTicketActivity.launch(host, id);
                fail(id);
            } catch (TicketActivityException expected) {
                assertNull(shadowOf(host).getNextStartedActivity());
            }
        }
    }

    @Test
    public void theScreenShowsTheHeaderOfTheTemplateAndTheTicketPages() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        RenteroTicketActivity activity = show(TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default"));
        // The signatures hold: no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TicketHeaderView header = activity.findViewById(R.id.rentero_ticket_header);
        ViewGroup left = header.findViewById(R.id.rentero_ticket_header_left);
        assertEquals("Day pass", ((TextView) left.getChildAt(0)).getText().toString());
        assertTrue(((ViewGroup) header.findViewById(R.id.rentero_ticket_header_right)).getChildAt(0) instanceof AnalogClockView);
        // "inherit": the area stays empty.
        assertEquals(0, ((ViewGroup) header.findViewById(R.id.rentero_ticket_header_top)).getChildCount());
        TextView countdown = (TextView) ((ViewGroup) header.findViewById(R.id.rentero_ticket_header_bottom)).getChildAt(0);
        // The regex accepts 0:50:00 to 0:59:59 left on a ticket ending an hour after now, which
        // allows for the time spent setting up.
        assertTrue(countdown.getText().toString().matches("Left 0:5\\d:\\d\\d"));
        TicketPager pager = activity.findViewById(R.id.rentero_ticket_pager);
        // Two pages. Together their HTML must hold the title and the text MT|1.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pages(pager).contains("Day pass") && pages(pager).contains("MT|1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGradientOfOneColourIsDrawnInThatColour() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        TicketHeaderView header = show(TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default"))
                .findViewById(R.id.rentero_ticket_header);
        View view = header.createView(GsonProvider.get().fromJson(
                "{\"type\":\"gradient_color\",\"gradientType\":\"vertical\",\"colors\":[\"#C62828\"]}", Component.class));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Without a layout the view has no size and draws nothing. Pixel (2, 2) lies inside the 4
        // × 4 area.
        view.layout(0, 0, 4, 4);
        view.draw(new Canvas(bitmap));
        // The pixel must be exactly the one listed colour at full alpha.
        assertEquals(0xFFC62828, bitmap.getPixel(2, 2));
    }

    @Test
    public void aChangedTicketShowsTheSignatureDialogAndIsLoadedAgain() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        long now = System.currentTimeMillis();
        String id = TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default");
        // The stored meta no longer matches what was signed, so opening the ticket must show the
        // invalid-signature dialog.
        db.getWritableDatabase().execSQL("UPDATE ticket SET meta = replace(meta, 'Day pass', 'Year pass')");
        RenteroTicketActivity activity = show(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error_ticket_signature_invalid), shadowOf(dialog).getMessage().toString());
        boolean reload = false;
        // Drains every started service, and sets reload if any of them is TicketDownloadService.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            reload |= service.getComponent().getClassName().equals(TicketDownloadService.class.getName());
        }
        assertTrue(reload);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIpsiTicketShowsTheColourOfThisWeekFromMonday() throws Exception {
        TestDatabase.open(context);
        // Initialised before encrypting, so that getKey returns the key the activity decrypts
        // with.
        CryptoHelper.init(context);
        FileOutputStream out = new FileOutputStream(TicketSyncService.getTicketTemplateColorFile(context));
        // The single quotes are swapped for double quotes to give strict JSON before it is
        // encrypted.
        out.write(CryptoHelper.encrypt(("[{'year':2026,'week':10,'color':'#111111'},{'year':2026,'week':11,"
                + "'color':'#222222'}]").replace('\'', '"').getBytes(StandardCharsets.UTF_8), CryptoHelper.getKey()));
        out.close();
        // Sunday, 8 March 2026: week 10 when weeks start on Monday, 11 when on Sunday.
        Calendar sunday = Calendar.getInstance();
        // Uses the default time zone. Only the fields given are set, so the milliseconds of the
        // current time remain.
        sunday.set(2026, Calendar.MARCH, 8, 12, 0, 0);
        long server = sunday.getTimeInMillis();
        ServerClock.update(context, server);
        // The server clock is set to that Sunday, and the ticket is valid an hour either side of
        // it.
        RenteroTicketActivity activity = show(TestTickets.store(context, "1", server - HOUR, server + HOUR, true, "ipsi"));
        assertTrue(pages((TicketPager) activity.findViewById(R.id.rentero_ticket_pager)).contains("background:#111111"));
    }

    @Test
    public void theScreenSaysWhenTheTicketExpiresAndCloses() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        // Three seconds left, so the expiry is reached during the test.
        long until = now + 3000;
        RenteroTicketActivity activity = show(TestTickets.store(context, "1", now - HOUR, until, true, "default"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Sleeps until 800 ms after the end, then idles the looper so the pending expiry check
        // runs. Math.max keeps the sleep from being negative, which Thread.sleep would reject.
        Thread.sleep(Math.max(0, until + 800 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.ticket_expired), shadowOf(dialog).getMessage().toString());
        // The positive button closes the screen.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
