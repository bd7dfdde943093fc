/*
 * Supplies the date picker's title from a string resource, looked up through the held activity on
 * every call.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.Activity;

import de.rentero.mobile.android.wienerlinien.R;

/**
 * The title of the validity date picker.
 */
public class DateSliderTitleProvider implements TitleProvider {

    private final Activity activity;

    public DateSliderTitleProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.dateslider_title);
    }
}
