/*
 * View click handler for an error action: passes the action's value to the dialog listener's
 * onError, and for fullscreen_launch items also cancels and records the cancel.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageAction;

final class MessageErrorActionClickListener
        implements View.OnClickListener {
    final MessageDialog outer;
    final MessageAction option;
    final DashboardItem item;
    final Context context;

    MessageErrorActionClickListener(MessageDialog paramMessageDialog, MessageAction mesAction, DashboardItem paramDashboardItem, Context paramContext) {
        outer = paramMessageDialog;
        option = mesAction;
        item = paramDashboardItem;
        context = paramContext;
    }

    @Override
    public final void onClick(View view) {
        outer.listener.onError(option.getValue());
        // Every other display type stops after onError; for fullscreen_launch, onCancel runs
        // before recordCancel stores the cancel for the item.
        if (item.getDisplayType().equals("fullscreen_launch")) {
            outer.listener.onCancel();
            MessageDialog.recordCancel(context, item);
        }
    }
}
