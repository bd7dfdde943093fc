/*
 * Toggle entry for locating nearby stations, backed by a stored boolean preference and, from
 * Android 6 on, by the coarse-location permission. The entry shows as checked only when the
 * preference is on and the permission is granted; update() computes this and getCheckboxState
 * reports it. Turning it on may first ask for the permission or send the user to location
 * settings, and then warns if no location provider is enabled.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.buyticket.product.LocationSettingsIntent;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class GeolocationOptionItem extends BaseOptionItem {

    private static final String TAG = GeolocationOptionItem.class.getSimpleName();


	/**
	 * The fragment given at construction, used to request permissions and start the settings
	 * screen from the dialogs.
	 */
	final BaseOptionFragment mFragment;
    /**
     * Set only by update(), so it stays false until update() has run once.
     */
    private boolean mChecked;

	public GeolocationOptionItem(Context context, BaseOptionFragment fragment) {
		super(context, context.getString(R.string.rentero_option_gps_location), context.getString(R.string.rentero_option_gps_location_description));
        mFragment = fragment;
	}

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // Turning off only writes false and redraws the list; the permission is left as it is.
        if (mChecked) {
            Prefs.put(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(false));
            fragment.notifyListChanged();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermission()) {
            showPermissionDialog();
        } else {
            // The preference is written and the list redrawn before the provider check, so the
            // dialog from checkGpsEnabled appears over the updated list.
            Prefs.put(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(true));
            fragment.notifyListChanged();

            checkGpsEnabled();
        }
    }

    /**
     * Only coarse location is checked, the same permission that showPermissionDialog requests.
     */
    private boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void checkGpsEnabled() {
        if (!isProviderEnabled()) {
            showGpsDialog();
        }
    }

    /**
     * Either the GPS or the network provider is enough; the warning appears only when both are
     * off.
     */
    private boolean isProviderEnabled() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One listener serves all three buttons and tells them apart by the which value.
     */
    private void showPermissionDialog() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // every button except cancel enables the feature
                boolean isEnabled = which != DialogInterface.BUTTON_NEGATIVE;
                // The preference becomes true before the permission is granted, but update() also
                // requires the permission, so the checkbox stays unchecked until it is given.
                if (isEnabled) {
                    Prefs.put(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(true));
                }

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Asks for coarse location through the options fragment, which receives
                        // the result.
                        mFragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // Opens location settings so the user can grant access there.
                        mFragment.startActivity(LocationSettingsIntent.create(getContext()));
                        break;
                    default:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.rentero_title_need_permission_location)
                .setMessage(R.string.rentero_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .setNeutralButton(R.string.dialog_settings, listener)
                .setPositiveButton(R.string.dialog_set, listener)
                .show();
    }

    /**
     * Warns that location is off; cancel only closes the dialog, and the settings button opens the
     * location settings screen.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.dialog_gps_disabled_title)
                .setMessage(R.string.dialog_gps_disabled_msg)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = LocationSettingsIntent.create(getContext());
                        mFragment.startActivity(i);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void update() {
        // Checked needs both: the preference, which counts as on when it has never been written,
        // and a granted permission. For example, an unset preference with the permission denied
        // gives false.
        mChecked = Prefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)
                && checkLocationPermission();
    }

    @Override
    public int getCheckboxState() {
        return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
    }
}
