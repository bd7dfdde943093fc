package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageAction;

/**
 * Delegates to handleDialogAction with the action bound at construction. The button index is
 * ignored, so the action depends only on which button this listener is attached to.
 */
final class ThirdButtonClickListener
        implements DialogInterface.OnClickListener {
    final MessageDialog outer;
    final Context context;
    final DashboardItem item;
    final MessageAction option;

    ThirdButtonClickListener(MessageDialog paramMessageDialog, Context paramContext, DashboardItem paramDashboardItem, MessageAction mesAction) {
        outer = paramMessageDialog;
        context = paramContext;
        item = paramDashboardItem;
        option = mesAction;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        outer.handleDialogAction(context, item, option, paramDialogInterface);
    }
}
