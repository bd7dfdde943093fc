/*
 * Pages are built in setup. The first WebView shows the ticket's title, number, validity text and
 * description. A second WebView follows when table ticket holds barcode content for the ticket.
 * All text passes through htmlEncode before it goes into HTML. Each page's TapListener routes
 * single taps to pageClickListener and leaves other touch handling to the WebView, and the adapter
 * only adds and removes the prebuilt views.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.storage.ticket.TicketColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a shown ticket, each a WebView: the ticket's data, then the text of its barcode
 * (column AZTEC_CONTENT of table ticket) when it has one. "ipsi" tickets show this week's colour
 * behind them. A tap on a page goes to the page click listener with the WebView.
 */
public class TicketPager extends ViewPager {

    /**
     * Read at tap time, so it may be set before or after setup; while it is null, taps do nothing.
     */
    private View.OnClickListener pageClickListener;

    public TicketPager(Context context) {
        super(context);
    }

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageClickListener(View.OnClickListener listener) {
        pageClickListener = listener;
    }

    public void setup(RenteroTicketActivity activity, Ticket ticket, TicketTemplate template, String weekColour) {
        // The week colour is used only for templates of type "ipsi" and only when one is given.
        // Every other case gets a white background.
        String background = "ipsi".equals(template.getContent().getType()) && weekColour != null ? weekColour : "#FFFFFF";
        List<View> pages = new ArrayList<>();
        pages.add(createPage(activity, background, "<h2>" + encode(ticket.getTitle()) + "</h2><p>"
                + encode(ticket.getNumber()) + "</p><p>" + encode(ticket.getValidityText()) + "</p><p>"
                + encode(ticket.getDescription()) + "</p>"));
        // Read from the database on the calling thread. A missing row and a NULL column both give
        // null, and then there is no second page.
        String barcode = readBarcode(activity, ticket.getTicketId());
        if (barcode != null) {
            pages.add(createPage(activity, background, "<pre style=\"white-space:pre-wrap;word-break:break-all\">"
                    + encode(barcode) + "</pre>"));
        }
        setAdapter(new PageAdapter(pages));
    }

    private WebView createPage(Context context, String background, String body) {
        WebView page = new WebView(context);
        // The background is encoded too, since it is a caller's string placed inside a style
        // attribute.
        page.loadDataWithBaseURL(null, "<html><body style=\"background:" + encode(background) + "\">" + body
                + "</body></html>", "text/html", "UTF-8", null);
        page.setOnTouchListener(new TapListener(context, page));
        return page;
    }

    private static String encode(CharSequence text) {
        // Null becomes an empty string, so a ticket missing a field still renders.
        return text == null ? "" : TextUtils.htmlEncode(text.toString());
    }

    private static String readBarcode(Context context, String ticketId) {
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("ticket",
                new String[]{TicketColumns.AZTEC_CONTENT.columnName}, TicketColumns.TICKET_ID.columnName + " = ?",
                new String[]{ticketId}, null, null, null);
        try {
            // moveToFirst is false when no row matches, which yields null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Hands a tap on a page to the page click listener; the page keeps its own touch handling.
     */
    private final class TapListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private final GestureDetector detector;
        private final View page;

        TapListener(Context context, View page) {
            detector = new GestureDetector(context, this);
            this.page = page;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            detector.onTouchEvent(event);
            // Every event goes to the detector, and false is returned so the WebView still
            // receives and handles the event itself.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (pageClickListener != null) {
                pageClickListener.onClick(page);
            }
            return true;
        }
    }

    private static final class PageAdapter extends PagerAdapter {
        private final List<View> pages;

        PageAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The views themselves serve as the page keys that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The views are created once in setup and reused, and each is added back whenever the
            // pager brings its position into range.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
