/*
 * Each start asks SessionHelper for the due "inline_dashboard" messages and binds only the first
 * to the panel through a MessageDialog, with this fragment as its listener. Completing the message
 * hides the panel, and the link and action callbacks are passed on to the activity.
 */
package de.rendavia.mticket.fragment.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.rendavia.mticket.MessageDialog;
import de.rendavia.mticket.ResultCallback;
import de.rendavia.mticket.SessionHelper;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

/**
 * The dashboard: the first "inline_dashboard" message that is due, with its buttons; the
 * message's links are opened by the activity.
 */
public class DashboardFragment extends TicketBaseFragment implements ResultCallback {

    public static final String TAG = DashboardFragment.class.getSimpleName();

    private LinearLayout messagesPanel;

    public DashboardFragment() {
    }

    /**
     * The host is ignored; this constructor does the same as the empty one.
     */
    public DashboardFragment(ContentFragmentHost host) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        messagesPanel = (LinearLayout) view.findViewById(R.id.messages_panel);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        List<DashboardItem> messages = SessionHelper.getInstance().filterMessages(getActivity(), "inline_dashboard");
        // The panel is hidden when there are no messages, whether the list is null or empty.
        if (messages == null || messages.isEmpty()) {
            messagesPanel.setVisibility(View.GONE);
        } else {
            messagesPanel.setVisibility(View.VISIBLE);
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setListener(this);
            // Only the first message is bound; the others are not shown until it is gone.
            messageDialog.bindMessage(getActivity(), messages.get(0), messagesPanel);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_dashboard);
    }

    @Override
    public void onComplete() {
        // Hides the panel until the next onStart binds a message again.
        messagesPanel.setVisibility(View.GONE);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(String link) {
        mActivity.onError(link);
    }

    @Override
    public void onMessage(String link) {
        mActivity.onMessage(link);
    }

    @Override
    public void onWebAction(String target) {
        // A web action goes to the activity's onError, just as a store action goes to onMessage.
        mActivity.onError(target);
    }

    @Override
    public void onStoreAction(String target) {
        mActivity.onMessage(target);
    }
}
