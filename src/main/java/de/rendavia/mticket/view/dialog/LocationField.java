/*
 * A form field holding one or more stops, picked in a location dialog or set from the device
 * position. A click opens a LocationFragment seeded with a copy of the current list, the last
 * position fix and any lookup results; the dialog's result comes back through onActivityResult and
 * setLocations, which also refreshes the display text. While the field is resumed and the
 * geolocation pref allows it, network position updates start a station request, and its
 * LocationLookupCallback fills pendingLocations and may select the nearest stop. The list is
 * written to JSON as an array for type "via" and as its first entry otherwise, and is parsed back
 * from either form on restore.
 */
package de.rendavia.mticket.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.LocationConverter;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.ParcelableTmsLocation;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.logging.EventLogging;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.location.LocationRequest;
import de.rendavia.mticket.storage.event.EventQueue;
import de.rendavia.mticket.storage.event.LogEvent;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.util.UrlUtils;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldHolder;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationField extends BaseField implements LocationListener {

    private static final String logTag = LocationField.class.getSimpleName();
    /**
     * Package-visible so that LocationCountValidator can read the count. Null and empty both mean
     * no selection.
     */
    List<BaseLocation> locations;
    /**
     * Nearest-first results from the last successful lookup, offered to the dialog when it opens.
     * Null until a lookup returns at least one station.
     */
    List<BaseLocation> pendingLocations = null;
    private View progressBar;
    /**
     * The running station request, kept so that a newer fix or stopLocationUpdates can cancel it.
     */
    private AsyncTask<?, ?, ?> locationTask;
    /**
     * Carried across instance state under the same key in onSaveState and onRestoreState.
     */
    private boolean requestPermission = false;
    // 1 while a location lookup is running, 0 otherwise
    private int progressState = 0;
    /**
     * The most recent fix, given to the dialog when it opens and, through updateLastLocation,
     * while it is showing.
     */
    private Location lastLocation = null;
    /**
     * Calls stopLocationUpdates when run.
     */
    private Runnable resetRunnable = new ResetRunnable(this);

    public LocationField(final FormField field) {
        super(field);
        // The existing required validator, if there is one, gets a location-specific message; then
        // the min/max count check is added.
        final int i = getValidators().indexOfType(RequiredValidator.class);
        if (i >= 0) {
            getValidators().get(i)
            .setMessage(getContext().getString(R.string.validator_location));
        }
        getValidators().add(new LocationCountValidator(this, this));
    }

    @Override
    protected final FieldHolder createView(final LayoutInflater inflater,
                                           final FieldDefinition fieldDefinition) {
        final ViewGroup layout =
        (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default, getParentLayout(),
                                     false);
        final DefaultViewHolder holder = new DefaultViewHolder(layout);
        holder.setLabel(fieldDefinition.getLabel());
        this.progressBar = holder.getView().findViewById(R.id.rentero_progressbar);
        // setProgressState skips the bar while it is null, so the stored state is reapplied now
        // that the bar exists.
        this.setProgressState(this.progressState);
        return holder;
    }

    @Override
    public final void onRestoreState(final Bundle state) {
        super.onRestoreState(state);
        this.requestPermission = state.getBoolean(this.buildKey(LocationField.class, "REQ_PERMISSION"));
    }

    @Override
    public final void onSaveState(final Bundle state) {
        super.onSaveState(state);
        state.putBoolean(this.buildKey(LocationField.class, "REQ_PERMISSION"), this.requestPermission);
    }

    @Override
    public final void onFieldClick(final FieldHolder holder) {
        BackendManager.getActiveBackend();
        Backend.refreshBackend();

        // The last location's text prefills the dialog's query. For example, with stops A then B
        // the query is B's text; with nothing picked it is null.
        final String prefilledQuery =
        this.locations != null && this.locations.size() > 0 ? this.locations.get(this.locations.size() - 1).getText() : null;

        // A copy is passed, so the dialog's changes do not touch this field's list before a result
        // arrives.
        final ArrayList<BaseLocation> copyList;
        if (this.locations != null) {
            copyList = new ArrayList<>(this.locations);
        } else {
            copyList = null;
        }

        // Without an "autocomplete_url" param the dialog gets an empty URL.
        final LocationFragment dialog = new LocationFragment(this.hasKey("autocomplete_url") ? UrlUtils.resolve(this.getFieldData().getParams().get("autocomplete_url").getAsString()) : "", prefilledQuery, copyList, this.getFieldData().getFieldDefinition());
        // Only fields of type "via" pass a maximum location count to the dialog.
        if ("via".equals(this.getFieldData().getType())) {
            final JsonElement jsonElement = this.getFieldData().getParams().get("max");
            if (jsonElement instanceof JsonPrimitive) {
                dialog.setMaxLocations(jsonElement.getAsInt());
            }
        }
        dialog.setLoading(this.progressState == 1);
        dialog.setLastLocation(this.lastLocation);
        // The form's fragment receives the result under request code 10, which is the first case
        // handled in onActivityResult.
        dialog.setTargetFragment(this.getParentLayout().getForm().getFragment(), 10);
        // Results of an earlier lookup are offered as a copy.
        if (this.pendingLocations != null) {
            dialog.setLocations(new ArrayList<BaseLocation>(this.pendingLocations));
        }
        // The tag comes from buildFragmentTag, so findLocationFragment("LOCATION") can find this
        // dialog later.
        this.showDialog(dialog, this.buildFragmentTag("LOCATION"));
    }


    private String buildFragmentTag(final String key) {
        // For example, form 5, field 12, type "via" and key "LOCATION" give
        // "field:5/12/via/LOCATION". The form, field and type keep the tags of different fields
        // apart.
        return "field:" + this.getParentLayout().getForm().getFormInfo().getId() + "/" + this.getFieldData().getId() + "/" + this.getFieldData().getType() + "/" + key;
    }

    /**
     * Returns null if the form has no fragment, the fragment has no manager, or no fragment has
     * the tag. The cast is unchecked, so the caller's type must match the stored fragment.
     */
    final <T extends Fragment> T findLocationFragment(final String key) {
        Fragment found = null;
        final TicketBaseFragment fragment = this.getParentLayout().getForm().getFragment();
        if (fragment != null) {
            final FragmentManager fragmentManager = fragment.getFragmentManager();
            if (fragmentManager != null) {
                found = fragmentManager.findFragmentByTag(this.buildFragmentTag(key));
            }
        }
        return (T) found;
    }

    @Override
    public final void fillJson(final JsonObject json, final boolean finished, final boolean payEndpoint) {
        // Nothing is written for a null or empty list.
        if (this.locations != null && this.locations.size() > 0) {
            if (this.getType().equals("via")) {
                this.putJsonValue(json, GsonProvider.getGson().toJsonTree(this.locations));
            } else {
                this.putJsonValue(json, GsonProvider.getGson().toJsonTree(this.locations.get(0)));
            }
        }
    }

    @Override
    public final void restoreValue(final String value) {
        // A null value or "{}" counts as nothing stored and leaves the list and the display
        // unchanged.
        if (value != null && !value.equals("{}")) {
            try {
                this.locations = parseLocations(new JsonParser().parse(value));
            } catch (JsonParseException ex) {
                Logger.error(LocationField.logTag, ex);
                // On bad JSON the list is cleared, and the display below is restored from null.
                this.locations = null;
            }
            // The locations' texts, one per line, become the restored display value.
            super.restoreValue(joinLocationNames(this.locations));
        }
        // This runs on every call, even when there is no value to restore.
        this.setProgressState(this.progressState);
    }

    @Override
    public final void setValueFromElement(final JsonElement value) {
        final List<BaseLocation> parsedLocations = parseLocations(value);
        this.setDisplayValue(joinLocationNames(parsedLocations));
        this.locations = parsedLocations;
    }

    /**
     * Joins the texts with newlines; for example [A, B, C] gives "A\nB\nC". A null or empty list
     * gives null, not "".
     */
    private static String joinLocationNames(List<BaseLocation> locations) {
        String joinedNames = null;
        if (locations != null && locations.size() > 0) {
            int index = 0;
            StringBuilder builder = new StringBuilder();
            for (BaseLocation location : locations) {
                if (index > 0) {
                    builder.append("\n");
                }
                builder.append(location.getText());
                ++index;
            }
            joinedNames = builder.toString();
        }
        return joinedNames;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Stopping first drops any earlier registration and any running request before new updates
        // start.
        this.stopLocationUpdates();
        // Geolocation counts as on when the pref has never been set.
        if (Prefs
        .getBoolean(this.getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION,
           true)) {
            BackendManager.getActiveBackend();
            Backend.ensureGeolocation();
            this.startLocationUpdates();
        }
    }

    @Override
    public final void onPause() {
        // Updates and any pending request end before the superclass pauses.
        this.stopLocationUpdates();
        super.onPause();
    }

    /**
     * Code 10 is the picker dialog, accepted on RESULT_OK or RESULT_FIRST_USER. Code 11
     * is a single-location pick. All other codes go to the superclass.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                       final Intent data) {
        if (requestCode != 10) {
            if (requestCode != 11) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                // Stays null unless a location arrived, in which case the log records null data.
                ParcelableTmsLocation pickedLocation = null;
                Throwable throwable = null;
                try {
                    // Other result codes leave the list unchanged, but they are still logged with
                    // success false.
                    if (resultCode == Activity.RESULT_OK) {
                        final ParcelableTmsLocation location =
                        data.getParcelableExtra("de.rendavia.mticket.RenteroLibrary.LOCATION");
                        pickedLocation = location;
                        if (location == null) {
                            // A RESULT_OK without a location clears the selection.
                            this.setLocations(null);
                        } else {
                            this.setLocations(Collections.singletonList(LocationConverter
                                                                         .convertMobileShopLocationToBaseLocation(location)));
                        }
                    }
                } catch (Throwable t) {
                    throwable = t;
                    // The error is rethrown after being kept, so the finally block can attach it
                    // to the log event.
                    throw t;
                } finally {
                    // the picker result is logged whether or not applying it succeeded
                    final boolean success = resultCode == Activity.RESULT_OK;
                    final EventQueue queue = EventLogging.getEventQueue();
                    // Logging is skipped when there is no event queue.
                    if (queue != null) {
                        JsonObject arguments = new JsonObject();
                        arguments.add("productData", GsonProvider.getGson().toJsonTree(pickedLocation));
                        queue.insert(new LogEvent(4, "locationPicker", arguments, new JsonPrimitive(success), throwable));
                        queue.flush();
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
            // The list in the result replaces the current one.
            this.setLocations(data.getParcelableArrayListExtra(LocationFragment.EXTRA_LOCATIONS));
        }
    }

    final boolean hasKey(final String key) {
        // True whenever the params contain the key, whatever its value.
        return this.getFieldData().getParams().has(key);
    }

    public final void setLocations(final List<BaseLocation> locations) {
        this.locations = locations;
        this.setDisplayValue(joinLocationNames(locations));
        // Reapplied so the bar's visibility also follows the current read-only state.
        this.setProgressState(this.progressState);
    }

    public final List<BaseLocation> getLocations() {
        return this.locations;
    }

    private void updateLastLocation(final Location location) {
        this.lastLocation = location;
        // An open dialog gets the new fix at once. With no dialog open, the fix waits in
        // lastLocation until the next click.
        final LocationFragment dialog = this.findLocationFragment("LOCATION");
        if (dialog != null) {
            dialog.setLastLocation(location);
        }
    }

    public final void setProgressState(final int progressState) {
        this.progressState = progressState;
        if (this.progressBar != null) {
            final View progressBar = this.progressBar;
            // The bar shows only while a lookup runs and the field is editable.
            final int visibility = (this.progressState == 1 && !this.isReadOnly()) ? View.VISIBLE : View.GONE;
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * With a location permission granted, the fixes of the network provider (which either
     * permission allows) come to {@link #onLocationChanged} until {@link #stopLocationUpdates}.
     */
    final void startLocationUpdates() {
        // The 60000 ms and 100 m arguments are the minimum time and distance between updates.
        if (this.hasLocationPermission()) {
            ((LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE))
            .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, this);
        }
    }

    private boolean hasLocationPermission() {
        final PackageManager packageManager = this.getContext().getPackageManager();
        final String packageName = this.getContext().getPackageName();
        final boolean fineGranted = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
        final boolean coarseGranted = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough.
        return fineGranted || coarseGranted;
    }

    final void stopLocationUpdates() {
        // Updates are removed under the same permission check that guards registering them.
        if (this.hasLocationPermission()) {
            ((LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }
        // Progress is reset even if nothing was running.
        this.setProgressState(0);
    }

    @Override
    public void onLocationChanged(final Location location) {
        this.updateLastLocation(location);
        this.updateLastLocation(location);
        // The bar shows while the request is built and sent; each early return below sets the
        // state back to 0.
        this.setProgressState(1);
        if (!this.getFieldData().getParams().has("geo_url")) {
            Logger.debug(LocationField.logTag, "handleMyLocationUpdate: geo_url == null");
            this.setProgressState(0);
            return;
        }
        LocationRequest requestGetStations = null;
        try {
            requestGetStations =
            LocationRequest
            .create(this.getContext(), this.hasKey("geo_url") ? UrlUtils.resolve(this.getFieldData().getParams().get("geo_url").getAsString()) : "", location);
        } catch (Exception ex) {
            Logger.error(LocationField.logTag, "handleMyLocationUpdate", ex);
            this.setProgressState(0);
            return;
        }

        // The callback keeps this fix so it can sort the results by distance from it.
        final LocationLookupCallback callback = new LocationLookupCallback(this, location);
        // A request for an older fix is cancelled before the new one starts.
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }
        final RequestTask task = new RequestTask(this.getContext(), callback);
        this.locationTask = task;
        task.execute(new Request[] { requestGetStations });
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status,
                                final Bundle extras) {
    }

    @Override
    public final boolean isValidSelection(final boolean required) {
        // Valid if the superclass accepts the selection or at least one location is held.
        return super.isValidSelection(required) || this.locations != null && this.locations.size() > 0;
    }

    // Accepts either a single location object or a list of locations.
    private static List<BaseLocation> parseLocations(final JsonElement element) {
        try {
            List<BaseLocation> list;
            try {
                // The single-object parse is tried first, and the list parse only if it throws. A
                // JSON null gives a null list.
                final BaseLocation location = GsonProvider.getGson().fromJson(element, BaseLocation.class);
                list = location == null ? null : Collections.singletonList(location);
            } catch (JsonParseException ex) {
                list = GsonProvider.getGson().fromJson(element, BaseLocation.listType);
            }
            return list;
        } catch (JsonParseException ex) {
            Logger.error(LocationField.logTag, ex);
            return null;
        }
    }
}
