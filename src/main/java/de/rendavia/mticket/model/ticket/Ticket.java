/*
 * Holds a bought ticket's server metadata together with its in-memory download state, and derives
 * validity from that metadata. The id joins the purchase id and the backend key. Validity checks
 * compare server-clock milliseconds with validFrom and validUntil, where a missing date reads as
 * 0. getRefreshTime uses the same clock to tell when the ticket's row next needs redrawing. The
 * transient fields are set by callers during a download, and Gson skips them.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.model.cart.CartProduct;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Meta data of a bought ticket, as the server sends it and as column ticket.META keeps it:
 * {"purchaseId", "backendKey", "title", "number", "description", "distribution" ("print", …),
 * "validityText", "validFrom", "validUntil" (dates), "anonymous" (visible for guests),
 * "hasTemplate" (has a ticket view), "parameters" (name → value, the ticket's options),
 * "product" (the cart line it was bought with)}.
 */
public class Ticket {

    /**
     * Step sizes in milliseconds for the "valid in" countdown in getRefreshTime.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1L);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1L);
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1L);

    private String purchaseId;
    private String backendKey;
    private String title;
    private String number;
    private String description;
    private String distribution;
    private String validityText;
    private Date validFrom;
    private Date validUntil;
    private boolean anonymous;
    private boolean hasTemplate;
    private Map<String, String> parameters;
    private CartProduct product;

    /**
     * Because these fields are transient, storing the meta and reading it back loses them, and
     * they start again as null or false.
     */
    private transient TicketData data;
    private transient boolean downloading;
    private transient boolean downloaded;
    private transient boolean failed;

    public String getId() {
        // Example: purchase "P1" and key "B" give "P1_B"; a null part becomes the text "null".
        return purchaseId + "_" + backendKey;
    }

    public String getTicketId() {
        return getId();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getBackendKey() {
        return backendKey;
    }

    public CharSequence getName() {
        return title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public String getNumber() {
        return number;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getDistribution() {
        return distribution;
    }

    public String getValidityText() {
        return validityText;
    }

    public long getValidFrom() {
        return validFrom != null ? validFrom.getTime() : 0L;
    }

    public long getValidUntil() {
        // Reading a missing date as 0 means isExpired treats a ticket without validUntil as
        // expired at any non-negative time.
        return validUntil != null ? validUntil.getTime() : 0L;
    }

    /**
     * The end of validity, extended by the template's validity days.
     */
    public long getValidUntil(Context context, int validityDays) {
        // Negative validity days are clamped to 0, so the end is never moved earlier. Example: an
        // end of 1000 ms with 2 days gives 1000 + 172800000.
        return getValidUntil() + Math.max(validityDays, 0) * DAY;
    }

    /**
     * A ticket is valid when it has a validity period that does not end before it starts.
     */
    public boolean isValid() {
        // Equal dates still count as valid; a missing date on either side makes the ticket
        // invalid.
        return validFrom != null && validUntil != null && !validUntil.before(validFrom);
    }

    public boolean isInvalid(long now) {
        return !isValid() || isExpired(now);
    }

    public boolean isExpired(long now) {
        // The end instant itself already counts as expired.
        return now >= getValidUntil();
    }

    public boolean isExpired(Context context) {
        // Uses the server clock rather than the device clock, the same clock that getRefreshTime
        // uses.
        return isExpired(ServerClock.getCurrentTimeMillis(context));
    }

    /**
     * Server time at which the ticket's row next changes: the next step of the "valid in" count
     * (days, hours, then minutes), else the end of validity; {@link Long#MAX_VALUE} once expired.
     */
    public long getRefreshTime(Context context, int validityDays) {
        long now = ServerClock.getCurrentTimeMillis(context);
        long delta = getValidFrom() - now;
        if (delta > 0) {
            // Example: with 2 days 3 hours to go, scale is DAY and step is 3 hours, so the next
            // refresh falls when exactly 2 days remain. At exactly 2 days the step is 0, so a
            // whole day is added instead. With 30 seconds to go, the scale is MINUTE and the step
            // is 30 seconds.
            long scale = delta >= DAY ? DAY : delta >= HOUR ? HOUR : MINUTE;
            long step = delta % scale;
            return now + (step == 0 ? scale : step);
        }
        // Once validity has started, the next change is the extended end. If that end equals now
        // or is already past, Long.MAX_VALUE signals that no further refresh is due.
        long end = getValidUntil(context, validityDays);
        return end > now ? end : Long.MAX_VALUE;
    }

    public boolean isVisibleForGuest() {
        return anonymous;
    }

    public boolean hasTicketView() {
        return hasTemplate;
    }

    public boolean isShowable() {
        // Same test as hasTicketView. Likewise, isOptionsAvailable is the same test as hasOptions.
        return hasTicketView();
    }

    public boolean hasOptions() {
        // A null parameter map and an empty one both mean the ticket has no options.
        return parameters != null && !parameters.isEmpty();
    }

    public boolean isOptionsAvailable() {
        return hasOptions();
    }

    public CartProduct getProduct() {
        return product;
    }

    public TicketData getData() {
        return data;
    }

    public void setData(TicketData data) {
        this.data = data;
    }

    public boolean isLoading() {
        return downloading;
    }

    /**
     * Loaded once its data is stored or its download has finished.
     */
    public boolean isLoaded() {
        // Stored data counts as loaded even if downloaded was never set. The downloading,
        // downloaded and failed flags are independent, so callers must reset each one themselves.
        return downloaded || data != null;
    }

    public boolean hasLoadError() {
        return failed;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
