/*
 * Shows one stored ticket on a portrait screen. The static launch method checks the ticket in the
 * store and then starts the screen with the ticket id as an extra. onCreate loads the ticket's
 * meta record and its data for the active backend, and checks the signature when needed. It then
 * picks a layout by template type, binds the header and the pager, and sets a timer that fires
 * when the ticket expires. getCurrentWeekValue reads an encrypted color-week file and passes the
 * current week's color to the pager. Tapping a page toggles full screen brightness, and leaving
 * the screen restores it.
 */
package de.rendavia.mticket.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.common.CryptoHelper;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.io.StreamUtils;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.ticket.ColorWeek;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketData;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.util.TicketSignatureValidator;
import de.rendavia.mticket.util.ViewUtils;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Main screen that shows the Ticket.
 * 
 * Ticket has to be provided as extra with {@link Intent#putExtra(String, String)} with the key ticket.
 * 
 */
public class RenteroTicketActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String                                TAG = RenteroTicketActivity.class.getSimpleName();

    /**
     * Shared by all instances; SimpleDateFormat keeps parse and format state, so it must not be
     * used from several threads at once.
     */
    private static SimpleDateFormat                            dateFormat;
    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);
    }

    /**
     * The next three fields are filled in onCreate; when onCreate finishes early they stay null,
     * and Android then goes straight to onDestroy without onResume.
     */
    private TicketData ticket;
    Ticket                      ticketMeta;
    TicketTemplate   ticketTemplate;

    private String                                             ticketId;

    TicketHeaderView                    headerView;
    TicketPager                 ticketPager;
    private ImageView nfcLogo;
    /**
     * Created only when the ticket is not yet expired during onCreate, and cancelled in onDestroy.
     */
    Timer                                                      expiryTimer;

    /**
     * Launches {@link RenteroTicketActivity} for the given ticket.
     *
     * @param context The context (must be an activity context).
     * @param ticketId
     *            Ticket id to launch the ticket.
     * @throws TicketActivityException if the ticket is missing or not valid.
     */
    public static void launch(Context context, String ticketId)
            throws TicketActivityException {

        TicketStore ticketStore = new TicketStore(context, DatabaseHelper.getInstance(context));
        Ticket ticket = ticketStore.getTicket(ticketId);

        // A missing or invalid ticket never reaches the screen; the caller gets a
        // TicketActivityException instead.
        if (ticket == null || !ticket.isValid()) {
            throw new TicketActivityException(ticketId);
        }

        Intent intent = new Intent(context, RenteroTicketActivity.class);
        // If an instance of this screen is already in the task, the activities above it are
        // finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The key must match the one read in onCreate.
        intent.putExtra("ticket", ticketId);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The library is set up and the theme chosen before super.onCreate, so any views inflated
        // later use this theme.
        RenteroLibrary.initialize(this);
        super.setTheme(ViewUtils.getThemeStyleId(this));

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();

        // A missing "ticket" extra is a programming error and ends the app with an exception.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("ticket")) {
            ticketId = bundle.getString("ticket");
        } else {
            throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
        }

        ticketMeta = new TicketStore(getApplicationContext(), DatabaseHelper.getInstance(getApplicationContext())).getTicket(ticketId);
        // An unknown id ends the screen; onDestroy still runs, which is why it checks headerView
        // and expiryTimer for null.
        if (ticketMeta == null) {
            // wrong ticket id, activity is needless
            Logger.log(TAG, "onCreate() TicketId " + ticketId + " not found in Table ticket_meta");
            finish();
            return;
        }

        // Ticket data is looked up by ticket id and by the active backend's id, so data stored
        // under another backend is not found here.
        ticket = new TicketStore(getApplicationContext(), DatabaseHelper.getInstance(getApplicationContext())).getTicketData(ticketId,
                BackendManager.getActiveBackend().getBackendId());

        if (ticket == null) {
            // wrong ticket id, activity is needless
            Logger.log(TAG, "TicketId " + ticketId + " not found in Table ticket");
            finish();
            return;
        }

        ticketTemplate = ticket.getTemplate();

        // check ticket's signature only if it has a signed ticket
        Prefs.getLong(this, MobileShopPrefKey.RENTERO_VERSION_DATE, 0L).longValue();
        // A check is needed when a fixed start date is set and server time has reached it, or when
        // the ticket has all three signature parts. For example, with a start date of 0 only the
        // signature parts decide.
        long signTemplateDate = BackendManager.getActiveBackend().getFixedStartDate();

        boolean ticketHasSignature = ticket.getMetaSignature() != null && ticket.getTemplateSignature() != null
                && ticket.getCertificate() != null;

        if (((signTemplateDate > 0 && ServerClock.getCurrentTimeMillis(this)
                >= signTemplateDate) || ticketHasSignature)) {

            TicketSignatureValidator validator = new TicketSignatureValidator(getApplicationContext());

            // On failure a dialog without cancel is shown, and a new download of just this ticket
            // is requested; the setup below still goes on behind the dialog.
            boolean checkSuccess = validator.validate(ticket, ticketMeta, ticketTemplate);
            if (!checkSuccess) {

                AlertDialog.Builder builder = ErrorDialogFactory.createErrorBuilderWithResId(this, R.string.error_ticket_signature_invalid);
                builder.setCancelable(false);

                builder.setNeutralButton(R.string.dialog_set, new SignatureInvalidClickListener(this));

                builder.create().show();

                ArrayList<String> list = new ArrayList<>(1);
                list.add(ticketId);

                RenteroLibrary.downloadTickets(this, list);
            }
        }

        BackendManager.getActiveBackend();
        Backend.getHideReceiptOption();
        BackendManager.getActiveBackend();
        Backend.getHideBuyAgainOption();

        // Without an action bar, the menu below shows only where the device offers a menu key or
        // overflow.
        if (actionBar != null) {
            actionBar.hide();
        }


        String ticketType = ticketTemplate.getContent().getType();
        // The layout must be set before findViewById; both layouts must hold a TicketHeaderView
        // and a TicketPager with these ids, or the casts fail.
        if ("vdv".equals(ticketType)) {
            setContentView(R.layout.rentero_ticket_activity_vdv);
        } else {
            setContentView(R.layout.rentero_ticket_activity);
        }
        headerView = (TicketHeaderView) findViewById(R.id.rentero_ticket_header);
        ticketPager = (TicketPager) findViewById(R.id.rentero_ticket_pager);

        if (ticketTemplate != null && ticketTemplate.getContent() != null && "ipsi".equals(ticketTemplate.getContent().getType())) {
            ticketTemplate.getContent().getCurrentWeek();
            RelativeLayout.LayoutParams ticketPagerParams = (RelativeLayout.LayoutParams) ticketPager
                    .getLayoutParams();
            // An anchor of 0 clears the BELOW rule, so the pager is no longer laid out under the
            // header.
            ticketPagerParams.addRule(RelativeLayout.BELOW, 0);
        }

        // A hidden header gets the same treatment, so the pager moves up into its space.
        if (ticketTemplate.getContent().getHeaderSettings().isHidden()) {
                RelativeLayout.LayoutParams ticketPagerParams = (RelativeLayout.LayoutParams) ticketPager
                        .getLayoutParams();
                ticketPagerParams.addRule(RelativeLayout.BELOW, 0);
        }


        // The header is bound before the pager is set up; the week color passed on may be null.
        headerView.bind(ticketMeta, ticketTemplate);
        ticketPager.setPageClickListener(this);
        ticketPager.setup(this, ticketMeta, ticketTemplate, getCurrentWeekValue());

        // Needs ticketMeta and ticketTemplate, so it must come after both are set.
        scheduleExpiryCheck();

        nfcLogo = (ImageView) findViewById(R.id.rentero_ticket_nfc_logo);

    }

    /**
     * Returns the color of the entry whose year and week match the current server time, or null
     * when the file is missing, holds no list or has no matching entry.
     */
    final String getCurrentWeekValue() {

        String currentWeek = null;
        File ticketWeekColorFile = TicketSyncService.getTicketTemplateColorFile(this);
        FileInputStream inputStream = null;
        try {
            // A missing file is not an error here: the stream stays null and the method returns
            // null.
            inputStream = new FileInputStream(ticketWeekColorFile);
        } catch (FileNotFoundException e) {

        }

        if (inputStream != null) {

            //decrypt
            byte[] plaintext = CryptoHelper.decrypt(
                    StreamUtils.readFully(inputStream),
                    CryptoHelper.getKey());
            try {
                // The stream is closed after the whole content has been read and decrypted; close
                // failures are ignored.
                inputStream.close();
            } catch (IOException e) {
            }

            String json = null;
            try {
                // On an IOException json stays null and is still passed to Gson.
                json = CryptoHelper.decode(plaintext);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // deserialize from json
            Type type = new ColorWeekListType(this)
                    .getType();
            List<ColorWeek> colorWeeksList = GsonProvider
                    .get().fromJson(json, type);


            Calendar calendar = Calendar
                    .getInstance(Locale.GERMAN);
            // Uses server time, not the device clock, and counts weeks from Monday.
            calendar.setTimeInMillis(ServerClock
                    .getCurrentTimeMillis(this));
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            int currentYear = calendar
                    .get(Calendar.YEAR);
            int currentWeekNumber = calendar
                    .get(Calendar.WEEK_OF_YEAR);

            // find a calendar week entry for current week / year
            if (colorWeeksList != null) {
                // The first matching entry wins, and later duplicates for the same week are
                // ignored.
                for (ColorWeek colorWeek : colorWeeksList) {
                    if (colorWeek.getYear() == currentYear
                            && colorWeek
                            .getWeek() == currentWeekNumber) {

                        currentWeek = colorWeek.getColor();
                        break;
                    }
                }

            }
        }
        return currentWeek;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each return to the screen, so a ticket that expired in the background is
        // reported at once; the button is handled by ExpiredClickListener.
        if (ticketMeta.isExpired(this)) {
            // expired
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ticket_expired).setPositiveButton(R.string.dialog_set, new ExpiredClickListener(this));
            builder.create().show();
        }

        BackendManager.getActiveBackend();
        Backend.isDemoMode();
        BackendManager.getActiveBackend();
        Backend.isNfcEnabled();
    }

    @Override
    protected void onPause() {
        BackendManager.getActiveBackend();
        Backend.isDemoMode();
        // Resets the brightness that onClick may have forced to full, so it does not stay on after
        // leaving the screen.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attr);

        super.onPause();
    }

    @Override
    protected void onStop() {

        BackendManager.getActiveBackend();
        Backend.isNfcEnabled();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so no expiry task runs after the screen is gone.
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (headerView != null) {
            // Lets header child views drop listeners that keep a reference to the view.
            headerView.recycle();
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ticket_actions, menu);

        // Both the receipt item and the buy-again item are always hidden after inflation.
        MenuItem item = menu.findItem(R.id.action_request_receipt);
        if (item != null) {
            BackendManager.getActiveBackend();
            Backend.getHideReceiptOption();
            item.setVisible(false);
        }

        item = menu.findItem(R.id.action_buy_again);
        if (item != null) {
            BackendManager.getActiveBackend();
            Backend.getHideBuyAgainOption();
            item.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_request_receipt:
                // The ticket id is used as the receipt id.
                String paymentReceiptId = ticketMeta.getTicketId();
                launchIntent(new
                         RenteroIntentBuilder().withReceipt(paymentReceiptId));
                break;
            case R.id.action_buy_again:
                CartProduct product = ticketMeta.getProduct();
                // The product is passed on with the "rebuy_ticket" tag.
                launchIntent(new RenteroIntentBuilder().withProduct(product,
                		"rebuy_ticket"));
                break;
            default:
                // Items not handled here go to the base class, which decides the return value.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {

        // Only WebView pages from the pager toggle brightness; other clicked views are ignored.
        if (v instanceof WebView) {

            BackendManager.getActiveBackend();
            Backend.isNfcEnabled();

            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // The default is BRIGHTNESS_OVERRIDE_NONE (-1), so the first tap sets full (1.0) and
            // the second, seeing 1.0 > 0, goes back to the system value.
            if (attr.screenBrightness > 0) {
                attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

            } else {
                attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            }
            getWindow().setAttributes(attr);
        }
    }


    /**
     * Utility method to handle receipt and buy again buttons.
     *
     * @param intentBuilder builder.
     */
    private void launchIntent(RenteroIntentBuilder intentBuilder) {
        // Activities above the target are cleared, and this screen finishes so the ticket is not
        // left on the back stack.
        Intent intent = intentBuilder.createIntent(this);
        // Clear every activity on top of the target activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        RenteroTicketActivity.this.finish();
    }


    /**
     * Schedules {@link RenteroTicketActivity#expiryTimer} to fire when the ticket expires.
     */
    protected final void scheduleExpiryCheck() {
        // Nothing is scheduled for a ticket that has already expired; onResume reports that case
        // instead.
        if (!ticketMeta.isExpired(this)) {
            int validityDays = ticketTemplate.getContent().getHeaderSettings().getValidityDays();
            // The end of validity comes from the meta record and the template's validity days.
            long timestamp = ticketMeta.getValidUntil(this, validityDays);
            final long THRESHOLD = 500;
            // Example: valid until 10:00:00.000 makes the task run at 10:00:00.500, when isExpired
            // is already true.
            timestamp = timestamp + THRESHOLD; // add some ms to ensure that it will be expired
                                     // on execution time
            Date expireDate = new Date(timestamp);

            expiryTimer = new Timer();
            // Timer runs the task on its own thread, and runs it at once if the date has already
            // passed.
            expiryTimer.schedule(new ExpiryTimerTask(this), expireDate);
        }
    }
}
