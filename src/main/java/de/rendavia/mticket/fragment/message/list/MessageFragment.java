/*
 * Shows the titles of the dashboard items that SessionHelper returns for the "inline_dashboard"
 * filter, one row per item. onCreateView asks the helper for the items and copies each title into
 * a string list in the order received. It binds that list through a framework ArrayAdapter to a
 * ListView built in code, and that ListView is the fragment's whole view.
 */
package de.rendavia.mticket.fragment.message.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.rendavia.mticket.SessionHelper;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.message.DashboardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles of the server's dashboard messages that are due.
 */
public class MessageFragment extends TicketBaseFragment {

    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        List<String> titles = new ArrayList<>();
        List<DashboardItem> messages = SessionHelper.getInstance().filterMessages(getActivity(), "inline_dashboard");
        // A null result from the helper gives an empty list instead of an error.
        if (messages != null) {
            for (DashboardItem message : messages) {
                titles.add(message.getTitle());
            }
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        return list;
    }
}
