/*
 * Shows a list of option items and keeps it in step with the login state. Subclasses supply every
 * item once per view creation. notifyListChanged refreshes each item and refills the adapter with
 * only the items visible for the current auth type. It runs on resume, after logout, after
 * fingerprint setup and after a permission answer. A tap hands this fragment to the item's action,
 * and that is how items reach the login, logout, fingerprint and permission calls here.
 */
package de.rendavia.mticket.options;

import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of option items: those visible for the user's auth type are shown, a tap runs the item's
 * action.
 */
public abstract class BaseOptionFragment extends TicketBaseFragment
        implements LoginOptionItem.LoginOptionItemListener, AdapterView.OnItemClickListener {

    /**
     * Request code that ties permission answers to requestPermissions(String[]). Answers with any
     * other code do not refresh the list.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Every item from createItems, visible or not; the adapter holds only the visible subset.
     */
    private List<BaseOptionItem> items;
    private ArrayAdapter<BaseOptionItem> adapter;

    /**
     * @return every item of this list, visible or not
     */
    protected abstract List<BaseOptionItem> createItems();

    /**
     * @return the title of the list
     */
    protected abstract int getTitleId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call's returned view is dropped; this fragment's view is the list inflated
        // below.
        super.onCreateView(inflater, container, savedInstanceState);
        ListView list = (ListView) inflater.inflate(R.layout.fragment_options, container, false);
        items = createItems();
        // The resource id 0 is never used, because getView inflates its own row layout. The
        // adapter starts empty and is filled by notifyListChanged in onResume.
        adapter = new ArrayAdapter<BaseOptionItem>(getActivity(), 0, new ArrayList<BaseOptionItem>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView reuses rows, so bindRow must set every view, including hiding views
                // that a previous item showed.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.rentero_option_row, parent, false);
                }
                bindRow(convertView, getItem(position));
                return convertView;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The auth type may have changed on a screen opened from here.
        notifyListChanged();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(getTitleId());
    }

    /**
     * Every view is set both ways, shown or hidden, because rows are recycled between items.
     */
    static void bindRow(View row, BaseOptionItem item) {
        ((TextView) row.findViewById(R.id.option_name)).setText(item.getName());
        TextView description = (TextView) row.findViewById(R.id.option_description);
        CharSequence text = item.getDescription();
        description.setText(text);
        // A null or empty description hides the line, so the row keeps no blank gap.
        description.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        CheckBox check = (CheckBox) row.findViewById(R.id.option_check);
        // CHECK_NONE hides the box. Any other state shows it, and it is ticked only for
        // CHECK_CHECKED.
        check.setVisibility(item.getCheckboxState() == BaseOptionItem.CHECK_NONE ? View.GONE : View.VISIBLE);
        check.setChecked(item.getCheckboxState() == BaseOptionItem.CHECK_CHECKED);
        ImageView icon = (ImageView) row.findViewById(R.id.option_icon);
        icon.setVisibility(item.hasIcon() ? View.VISIBLE : View.GONE);
        icon.setImageDrawable(item.hasIcon() ? item.getIconDrawable() : null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, not items, because hidden items are left out of the
        // adapter.
        adapter.getItem(position).onAction(this);
    }

    /**
     * Refreshes the items and shows those visible for the current auth type.
     */
    public void notifyListChanged() {
        // Before onCreateView has run there is no adapter, so the call does nothing.
        if (adapter == null) {
            return;
        }
        // The auth type is read once, so every item is judged against the same value.
        MobileShopAuthType authType = CacheCleaner.getAuthType(getActivity());
        adapter.clear();
        for (BaseOptionItem item : items) {
            // update runs on every item, hidden ones included, before its visibility is tested.
            item.update();
            if (item.isVisible(authType)) {
                adapter.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the fingerprint confirmation on when the device has a sensor with enrolled fingers.
     */
    public void enableFingerprint() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(getActivity());
        // Without a sensor or enrolled fingerprints the preference is left unchanged. The list
        // still refreshes afterwards.
        if (manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
            Prefs.put(getActivity(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, Boolean.TRUE);
        }
        notifyListChanged();
    }

    public void requestPermissions(String[] permissions) {
        // Calls the fragment's two-argument requestPermissions with the fixed code that
        // onRequestPermissionsResult checks.
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            notifyListChanged();
        }
    }

    @Override
    public void loginUser() {
        // Opens the login screen with the activity's task fragment. The list refreshes in onResume
        // on return.
        getEosFragmentManager().navigateTo(new LoginFragment(mActivity.getTaskFragment()), null, true, LoginFragment.TAG);
    }

    @Override
    public void logoutUser() {
        // The refresh runs after clear, so items are judged against the auth type as it stands
        // after clearing.
        CacheCleaner.clear(getActivity(), true);
        notifyListChanged();
    }
}
