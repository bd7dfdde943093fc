/*
 * Receives the result of the station lookup started by LocationField.onLocationChanged. On HTTP
 * 200 with at least one station, it sorts the stations nearest-first from the fix and stores them
 * as the field's pendingLocations. Unless the field is read-only, it also selects the nearest one
 * and marks the label with an icon and an auto-set note. If a location dialog is open and the
 * field has an autocomplete URL, the dialog gets the sorted list and leaves its loading state.
 * Failures are ignored.
 */
package de.rendavia.mticket.view.dialog;

import android.location.Location;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.util.LocationSorter;
import de.rendavia.ticketkauf.service.ResultListener;
import de.rendavia.ticketkauf.service.ServiceResult;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocationLookupCallback implements ResultListener<List<BaseLocation>> {
    final LocationField owner;
    final boolean autoSet;
    final Location location;
    LocationLookupCallback(final LocationField locationField, final Location location) {
        this.owner = locationField;
        this.autoSet = true;
        this.location = location;
    }

    @Override
    public final void onResult(final ServiceResult<List<BaseLocation>> result) {
        if (this.autoSet) {
            // Progress ends first, whatever the outcome, including errors.
            this.owner.setProgressState(0);
        }
        // A missing response or any status other than 200 drops the result.
        if (result.getResponse() != null && result.getResponse().getHttpResponse().getStatusCode() == 200) {
            final List<BaseLocation> baseLocationList = result.getData();
            if (baseLocationList != null && baseLocationList.size() > 0) {
                final List<BaseLocation> pendingLocations = LocationSorter.sortByDistance(baseLocationList, this.location);
                if (this.autoSet && !this.owner.isReadOnly()) {
                    this.owner.setLocations(Collections.singletonList(pendingLocations.get(0)));
                    this.owner.notifyChanged();
                    final SpannableStringBuilder label = new SpannableStringBuilder();
                    // The second space separates the icon from the text.
                    label.append("  ");
                    label.append(this.owner.getContext().getString(R.string.rentero_location_auto_set));
                    // The icon takes the place of the first of the two leading spaces.
                    label.setSpan(new ImageSpan(this.owner.getContext(), R.drawable.rentero_ic_action_place), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The whole label is aligned to the opposite side.
                    label.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.owner.setLabel(label);
                }
                // Stored even for a read-only field, so the next dialog can offer these stations.
                this.owner.pendingLocations = pendingLocations;
                if (this.owner.hasKey("autocomplete_url")) {
                    final LocationFragment dialog = this.owner.findLocationFragment("LOCATION");
                    if (dialog != null) {
                        dialog.setLocations(new ArrayList<BaseLocation>(pendingLocations));
                        dialog.setLoading(false);
                    }
                }
            }
        }
    }

    @Override
    public final void onFailure() {
    }
}
