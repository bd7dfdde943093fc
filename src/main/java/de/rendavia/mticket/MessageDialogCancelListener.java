/*
 * When the message dialog is cancelled rather than dismissed, records a cancel for the dashboard
 * item through MessageDialog.recordCancel.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.model.message.DashboardItem;

final class MessageDialogCancelListener
        implements DialogInterface.OnCancelListener {
    final MessageDialog outer;
    final Context context;
    final DashboardItem item;

    MessageDialogCancelListener(MessageDialog paramMessageDialog, Context paramContext, DashboardItem paramDashboardItem) {
        outer = paramMessageDialog;
        context = paramContext;
        item = paramDashboardItem;
    }

    @Override
    public final void onCancel(DialogInterface paramDialogInterface) {
        // Unlike the click handlers, no listener callback is made here, whatever the item's
        // display type.
        MessageDialog.recordCancel(context, item);
    }
}
