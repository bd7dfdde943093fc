/*
 * Shows a dashboard message either bound into an inline layout, as plain text or as HTML in a
 * WebView, or as an AlertDialog, and wires each configured action to a button. Web and store
 * actions are handed to the ResultCallback given to setListener. Cancel and never-show-again
 * actions update the message's MessageRecord in the history store. Every bind or show call
 * immediately saves a shown date and session id. Cancelling saves a cancel date and session id
 * instead.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageAction;
import de.rendavia.mticket.model.message.MessageRecord;
import de.rendavia.mticket.storage.common.MessageHistoryStore;
import de.rendavia.mticket.common.ServerClock;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Date;

public class MessageDialog
{

    public static final String TAG = MessageDialog.class.getSimpleName();
    /**
     * Receives web and store targets. It must be set before a web or store button is clicked,
     * because the click handlers call it directly.
     */
    ResultCallback listener;
    /**
     * Recreated on each show call.
     */
    private AlertDialog.Builder builder;
    /**
     * The dialog last opened by show, kept so that the next show call can dismiss it first.
     */
    private AlertDialog dialog;

    public final void setListener(ResultCallback listener)
    {
        this.listener = listener;
    }

    public final void bindMessage(Context context, DashboardItem item, LinearLayout layout)
    {
        // The layout must contain all six ids, because findViewById returns null for a missing one
        // and the view is then used without a check.
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView content = (TextView) layout.findViewById(R.id.content);
        Button button1 = (Button) layout.findViewById(R.id.button1);
        Button button2 = (Button) layout.findViewById(R.id.button2);
        Button button3 = (Button) layout.findViewById(R.id.button3);
        Button cancel = (Button) layout.findViewById(R.id.cancel);

        String title_string = item.getTitle();
        // A null title or content hides its view with GONE so that it takes no space.
        if (title_string != null)
        {
            title.setText(title_string);
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            title.setVisibility(View.GONE);
        }

        String content_string = item.getContent();
        if (content_string != null)
        {
            content.setText(content_string);
            content.setVisibility(View.VISIBLE);
        }
        else
        {
            content.setVisibility(View.GONE);
        }

        // At most three action buttons are filled from the list in order, and further actions are
        // ignored. When the list itself is null, the three buttons keep the text and visibility
        // the layout already gives them.
        if (item.getButtonActions() != null)
        {
            if (item.getButtonActions().size() > 0)
            {
                button1.setVisibility(View.VISIBLE);
                button1.setText(item.getButtonActions().get(0).getLabel());
                bindButton(context, button1, item.getButtonActions().get(0), item);

            }
            else
            {
                button1.setVisibility(View.GONE);
            }

            if (item.getButtonActions().size() > 1)
            {
                button2.setVisibility(View.VISIBLE);
                button2.setText(item.getButtonActions().get(1).getLabel());
                bindButton(context, button2, item.getButtonActions().get(1), item);
            }
            else
            {
                button2.setVisibility(View.GONE);
            }

            if (item.getButtonActions().size() > 2)
            {
                button3.setVisibility(View.VISIBLE);
                button3.setText(item.getButtonActions().get(2).getLabel());
                bindButton(context, button3, item.getButtonActions().get(2), item);
            }
            else
            {
                button3.setVisibility(View.GONE);
            }
        }

        // Only the click handler and visibility of the cancel button come from the item here, and
        // its label stays as the layout has it.
        if (item.getCancelAction() != null)
        {
            bindButton(context, cancel, item.getCancelAction(), item);
            cancel.setVisibility(View.VISIBLE);
        }
        else
        {
            cancel.setVisibility(View.GONE);
        }

        // Marks the message as shown at bind time by saving the shown date and session id.
        recordShown(context, item);
    }

    public final void bindWebMessage(Context context, DashboardItem item, LinearLayout layout)
    {
        WebView webView = (WebView) layout.findViewById(R.id.webview);
        Button button1 = (Button) layout.findViewById(R.id.button1);
        Button button2 = (Button) layout.findViewById(R.id.button2);
        Button button3 = (Button) layout.findViewById(R.id.button3);
        Button cancel = (Button) layout.findViewById(R.id.cancel);

        // Treats the content as HTML, whereas bindMessage shows it as plain text.
        webView.loadDataWithBaseURL("", item.getContent(), "text/html", "UTF-8", "");

        // Uses the same three-slot mapping as bindMessage, but here visibility is only changed to
        // hide the slots that have no action.
        if (item.getButtonActions() != null)
        {
            if (item.getButtonActions().size() > 0)
            {
                button1.setText(item.getButtonActions().get(0).getLabel());
                bindButton(context, button1, item.getButtonActions().get(0), item);
            }
            else
            {
                button1.setVisibility(View.GONE);
            }

            if (item.getButtonActions().size() > 1)
            {
                button2.setText(item.getButtonActions().get(1).getLabel());
                bindButton(context, button2, item.getButtonActions().get(1), item);
            }
            else
            {
                button2.setVisibility(View.GONE);
            }

            if (item.getButtonActions().size() > 2)
            {
                button3.setText(item.getButtonActions().get(2).getLabel());
                bindButton(context, button3, item.getButtonActions().get(2), item);
            }
            else
            {
                button3.setVisibility(View.GONE);
            }
        }

        if (item.getCancelAction() != null)
        {
            // Unlike bindMessage, this method also takes the cancel button's label from the
            // action.
            cancel.setText(item.getCancelAction().getLabel());
            bindButton(context, cancel, item.getCancelAction(), item);
            cancel.setVisibility(View.VISIBLE);
        }
        else
        {
            cancel.setVisibility(View.GONE);
        }

        recordShown(context, item);
    }

    public final void show(final Context context, final DashboardItem item)
    {

        // A fresh builder on each call keeps the title and buttons of an earlier message from
        // carrying over.
        builder = new AlertDialog.Builder(context);

        // Dismisses the previous dialog so that this instance has only one dialog open.
        if (dialog != null)
        {
            dialog.dismiss();
        }

        String title_string = item.getTitle();
        if (title_string != null)
        {
            builder.setTitle(title_string);
        }

        String content_string = item.getContent();
        if (content_string != null)
        {
            builder.setMessage(content_string);
        }

        // Up to three dialog actions map by index to the positive, negative and neutral buttons,
        // and later actions are ignored.
        if (item.getDialogActions() != null)
        {
            if (item.getDialogActions().size() > 0)
            {
                addDialogButton(context, builder, item.getDialogActions().get(0), item, 0);
            }

            if (item.getDialogActions().size() > 1)
            {
                addDialogButton(context, builder, item.getDialogActions().get(1), item, 1);
            }

            if (item.getDialogActions().size() > 2)
            {
                addDialogButton(context, builder, item.getDialogActions().get(2), item, 2);
            }
        }

        // With no dialog actions, a synthetic cancel action with the localized cancel label
        // becomes the positive button, so the dialog still offers a button that records a cancel.
        if ((item.getDialogActions() == null) || (item.getDialogActions().size() == 0))
        {
            MessageAction action = new MessageAction();
            action.setType("cancel");
            action.setLabel(context.getResources().getString(R.string.dialog_cancel));

            addDialogButton(context, builder, action, item, 0);
        }

        builder.setCancelable(true);
        // A cancel by back press goes through onCancel and is recorded like the cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                recordCancel(context, item);
            }
        });

        // Saves the shown record before the dialog appears, and keeps the dialog that show returns
        // so the next call can dismiss it.
        recordShown(context, item);
        dialog = builder.show();
    }

    /**
     * Action types other than these four leave the button without a click handler. Cancel and
     * never-show-again save the record and close the inline panel or the fullscreen dialog.
     */
    private void bindButton(final Context context, Button button, final MessageAction action, final DashboardItem item)
    {

        // action.getType() must not be null, because equals is called on it.
        if (action.getType().equals("web"))
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onWebAction(action.getTarget());
                }
            });
        }
        else if (action.getType().equals("store"))
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onStoreAction(action.getTarget());
                }
            });
        }
        else if (action.getType().equals("never-show-again"))
        {
            button.setOnClickListener(new NeverShowAgainClickListener(this, context, item));
        }
        else if (action.getType().equals("cancel"))
        {
            button.setOnClickListener(new DismissMessageClickListener(this, context, item));
        }
    }

    /**
     * The index selects the AlertDialog slot: 0 is positive, 1 is negative and 2 is neutral, and
     * any other index adds nothing. A second call with the same index replaces that slot's button.
     */
    private void addDialogButton(final Context context, AlertDialog.Builder builder, final MessageAction action, final DashboardItem item, int index)
    {
        final String button_text = action.getLabel();

        // Positive button

        if (index == 0)
        {

            builder.setPositiveButton(button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handleDialogAction(context, item, action, dialog);
                }
            });
        }

        // Negative button

        if (index == 1)
        {
            builder.setNegativeButton(button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handleDialogAction(context, item, action, dialog);
                }
            });
        }

        // Neutral button

        if (index == 2)
        {
            builder.setNeutralButton(button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handleDialogAction(context, item, action, dialog);
                }
            });
        }
    }

    // Performs the action behind a dialog button
    void handleDialogAction(Context context, DashboardItem item, MessageAction action, DialogInterface dialogInterface)
    {
        // Web and store actions only notify the listener, while never-show-again and cancel save a
        // record and then dismiss the dialog. An unknown type does nothing here.
        if (action.getType().equals("web"))
        {
            listener.onWebAction(action.getTarget());
        }
        else if (action.getType().equals("store"))
        {
            listener.onStoreAction(action.getTarget());
        }
        else if (action.getType().equals("never-show-again"))
        {
            recordNeverShowAgain(context, item);
            dialogInterface.dismiss();
        }
        else if (action.getType().equals("cancel"))
        {
            recordCancel(context, item);
            dialogInterface.dismiss();
        }
    }

    /**
     * Takes the time from the server clock and the current session id, stamps both as the cancel,
     * and saves the record.
     */
    static void recordCancel(Context context, DashboardItem item)
    {
        long time = ServerClock.getCurrentTimeMillis(context);
        Date currentTimestamp = new Date(time);

        String session_id = SessionHelper.getInstance().getSessionId(context);

        // Reuses the item's record when it has one, so shown or never-show-again data already in
        // it is saved again along with the cancel.
        MessageRecord record = getOrCreateRecord(item);
        record.setMessageId(item.getId());
        record.setCancelSessionId(session_id);
        record.setCancelDate(currentTimestamp);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        new MessageHistoryStore(context, db).save(record);
    }

    /**
     * Works like recordCancel but fills the shown date and shown session id.
     */
    private static void recordShown(Context context, DashboardItem item)
    {
        long time = ServerClock.getCurrentTimeMillis(context);
        Date currentTimestamp = new Date(time);

        String session_id = SessionHelper.getInstance().getSessionId(context);

        MessageRecord record = getOrCreateRecord(item);
        record.setMessageId(item.getId());
        record.setShownDate(currentTimestamp);
        record.setShownSessionId(session_id);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        new MessageHistoryStore(context, db).save(record);
    }

    /**
     * Sets only the flag, with no date or session id.
     */
    static void recordNeverShowAgain(Context context, DashboardItem item)
    {
        MessageRecord record = getOrCreateRecord(item);
        record.setMessageId(item.getId());
        record.setNeverShowAgain(true);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        new MessageHistoryStore(context, db).save(record);
    }

    /**
     * A new record is not stored back on the item. For an item without a record, recordShown and a
     * later recordCancel therefore each save a separate new object, and each carries the message
     * id set by its caller.
     */
    private static MessageRecord getOrCreateRecord(final DashboardItem i)
    {
        return i.getRecord() != null ? i.getRecord() : new MessageRecord();
    }
}
