/*
 * Builds the services menu in a fixed order: login first, then the account screens, payment,
 * connected services, fingerprint, location and backend choice. All items are created anew on each
 * view creation. BaseOptionFragment then hides the ones that are not visible for the current auth
 * type.
 */
package de.rendavia.mticket.options;

import android.content.Context;

import de.rendavia.mticket.options.items.BackendOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerCreditOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.options.items.TConnectOptionItem;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "services" menu: login, the customer's account screens and the app settings.
 */
public class ServiceOptionFragment extends BaseOptionFragment {

    public static final String TAG = ServiceOptionFragment.class.getSimpleName();

    public ServiceOptionFragment() {
    }

    @Override
    protected List<BaseOptionItem> createItems() {
        // The login item gets this fragment as its LoginOptionItemListener. The fingerprint and
        // geolocation items receive it too.
        Context context = getActivity();
        // Wrapped in an ArrayList so the returned list can grow, unlike the fixed-size view that
        // Arrays.asList returns.
        return new ArrayList<BaseOptionItem>(Arrays.asList(
                new LoginOptionItem(context, this),
                new CredentialsChangeOptionItem(context),
                new CustomerDataOptionItem(context),
                new CustomerCreditOptionItem(context),
                new PaymentOptionItem(context),
                new TConnectOptionItem(context),
                new FingerprintOptionItem(context, this),
                new GeolocationOptionItem(context, this),
                new BackendOptionItem(context)));
    }

    @Override
    protected int getTitleId() {
        return R.string.headline_services;
    }
}
