/*
 * A compound view that inflates its logo layout into itself and shows either a given drawable or
 * the built-in unknown-payment image, with a separate checked mark that can be hidden. Both
 * constructors look up the child views once, right after inflation.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rentero.mobile.android.wienerlinien.R;

public class PaymentLogoView extends RelativeLayout {

    private ImageView checkedView;

    private ImageView logoView;

    public PaymentLogoView(Context context) {
        super(context);
        initViews(context);
    }

    public PaymentLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rentero_payment_logo_view, this, true);
        this.checkedView = (ImageView) this.findViewById(R.id.payment_logo_view_checked);
        this.logoView = (ImageView) this.findViewById(R.id.img_logo);
    }

    /**
     * Does nothing when the inflated layout has no checked view.
     */
    public final void hideChecked() {
        if (checkedView != null) {
            checkedView.setVisibility(View.GONE);
        }
    }

    public final void showUnknownLogo() {
        // Both logo setters make the whole view visible before setting the image, undoing any
        // earlier hiding of it.
        this.setVisibility(View.VISIBLE);

        logoView.setImageResource(R.drawable.payment_logo_unknown);
    }

    public final void setLogo(Drawable drawable) {
        this.setVisibility(View.VISIBLE);

        logoView.setImageDrawable(drawable);
    }
}
