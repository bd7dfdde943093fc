/*
 * On a click, records that the dashboard item should never show again, then tells the dialog's
 * listener by display type: inline_dashboard and inline_cart complete, fullscreen_launch cancels.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.model.message.DashboardItem;

final class NeverShowAgainClickListener
        implements View.OnClickListener {
    final MessageDialog outer;
    final Context context;
    final DashboardItem item;

    NeverShowAgainClickListener(MessageDialog paramMessageDialog, Context paramContext, DashboardItem paramDashboardItem) {
        outer = paramMessageDialog;
        context = paramContext;
        item = paramDashboardItem;
    }

    @Override
    public final void onClick(View view) {
        MessageDialog.recordNeverShowAgain(context, item);
        // The two checks exclude each other, so at most one callback fires; other display types
        // get only the recorded flag.
        if ((item.getDisplayType().equals("inline_dashboard")) || (item.getDisplayType().equals("inline_cart"))) {
            outer.listener.onComplete();
        }
        if (item.getDisplayType().equals("fullscreen_launch")) {
            outer.listener.onCancel();
        }
    }
}
