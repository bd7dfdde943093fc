/*
 * The arguments carry the search URL, the prefilled text, the stations already chosen, the field
 * definition as JSON and the maximum. onCreateDialog builds the views in code and runs
 * afterTextChanged once so the list starts filled. Each text change cancels the running search and
 * starts a new one, whose answer in onResult replaces the list. The suggestions, loading state and
 * device location are pushed in from outside through the setters. The chosen stations are sent in
 * onClick.
 */
package de.rendavia.mticket.fragment.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.util.LocationSorter;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResultListener;
import de.rendavia.ticketkauf.service.ServiceResult;
import de.rentero.mobile.android.wienerlinien.R;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Station search: the typed text is looked up at the field's autocomplete URL; without text the
 * suggestions (stations near the device) are listed. A tap chooses a station, or adds it to the
 * chosen ones while more than one may be chosen (a tap on a chosen one removes it). The chosen
 * stations go back to the target fragment as {@link #EXTRA_LOCATIONS}.
 */
public class LocationFragment extends DialogFragment implements TextWatcher, AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener, ResultListener<List<BaseLocation>> {

    private static final String TAG = LocationFragment.class.getSimpleName();
    public static final String EXTRA_LOCATIONS = LocationFragment.class.getName() + ".LOCATIONS";
    /**
     * These keys name both the arguments and the saved instance state.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_QUERY = "query";
    private static final String ARG_SELECTED = "selected";
    private static final String ARG_DEFINITION = "definition";
    private static final String ARG_MAX = "max";
    private static final String ARG_SUGGESTIONS = "suggestions";

    private ArrayList<BaseLocation> selected;
    private ArrayList<BaseLocation> suggestions = new ArrayList<>();
    /**
     * Kept in step with the adapter's strings, so a list position is also an index into this list.
     */
    private final List<BaseLocation> shown = new ArrayList<>();
    /**
     * Kept so a loading state set before the dialog exists is applied to the progress bar once it
     * is created.
     */
    private boolean loading;
    private Location lastLocation;
    private RequestTask<List<BaseLocation>> searchTask;
    private ArrayAdapter<String> adapter;
    private ProgressBar progressBar;
    private LinearLayout selectedView;

    public LocationFragment() {
    }

    public LocationFragment(String autocompleteUrl, String prefilledQuery, ArrayList<BaseLocation> selected,
                            FieldDefinition definition) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, autocompleteUrl);
        args.putString(ARG_QUERY, prefilledQuery);
        args.putParcelableArrayList(ARG_SELECTED, selected);
        args.putString(ARG_DEFINITION, GsonProvider.getGson().toJson(definition));
        setArguments(args);
    }

    /**
     * Needs arguments, so it must follow the four-argument constructor; without arguments
     * getArguments is null and this throws.
     */
    public final void setMaxLocations(int maxLocations) {
        getArguments().putInt(ARG_MAX, maxLocations);
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // The progress bar does not exist before onCreateDialog, which applies the stored state.
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public final void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * The suggestions, listed while no text is typed.
     */
    public final void setLocations(ArrayList<BaseLocation> locations) {
        suggestions = locations;
        // The suggestions replace the list only once the dialog is built and no text is typed, so
        // search results stay on screen.
        if (adapter != null && query().isEmpty()) {
            show(suggestions);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved selection wins over the one given in the arguments.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        selected = state.getParcelableArrayList(ARG_SELECTED);
        if (selected == null) {
            selected = new ArrayList<>();
        }
        if (savedInstanceState != null) {
            // Suggestions come back only from saved state; a null list is handled by show.
            suggestions = savedInstanceState.getParcelableArrayList(ARG_SUGGESTIONS);
        }
        FieldDefinition definition = GsonProvider.getGson()
                .fromJson(getArguments().getString(ARG_DEFINITION), FieldDefinition.class);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(getActivity());
        input.setId(R.id.location_query);
        input.setHint(R.string.location_search_hint);
        input.setText(getArguments().getString(ARG_QUERY));
        input.addTextChangedListener(this);
        progressBar = new ProgressBar(getActivity());
        // Applies a loading state that was set before the progress bar existed.
        setLoading(loading);
        selectedView = new LinearLayout(getActivity());
        selectedView.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        layout.addView(input);
        layout.addView(progressBar);
        layout.addView(selectedView);
        layout.addView(list);
        showSelected();
        // Runs the first search for the prefilled text, or lists the suggestions when there is
        // none.
        afterTextChanged(input.getText());

        return new AlertDialog.Builder(getActivity())
                .setTitle(definition != null && definition.getLabel() != null ? definition.getLabel()
                        : getString(R.string.location_search_title))
                .setView(layout)
                .setPositiveButton(R.string.dialog_set, this)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ARG_SELECTED, selected);
        outState.putParcelableArrayList(ARG_SUGGESTIONS, suggestions);
    }

    @Override
    public void onDestroy() {
        if (searchTask != null) {
            // A search still running when the fragment is destroyed is cancelled, so its result
            // never reaches the gone views.
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    private String query() {
        // Returns an empty string until the dialog exists, which setLocations reads as no text
        // typed.
        EditText input = getDialog() != null ? (EditText) getDialog().findViewById(R.id.location_query) : null;
        return input != null ? input.getText().toString().trim() : "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Only the newest text's search is kept, so an older, slower answer cannot replace newer
        // results.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        String query = text.toString().trim();
        String url = getArguments().getString(ARG_URL);
        // No text or no search URL lists the suggestions instead.
        if (query.isEmpty() || url == null || url.isEmpty()) {
            show(suggestions);
            return;
        }
        try {
            // The text is added as parameter q, after "&" when the URL already has a query and
            // after "?" otherwise; URLEncoder with UTF-8 turns "Karl Platz" into q=Karl+Platz.
            URL search = new URL(url + (url.contains("?") ? "&" : "?") + "q=" + URLEncoder.encode(query, "UTF-8"));
            searchTask = new RequestTask<>(getActivity(), this);
            searchTask.execute(new Request<List<BaseLocation>>(getActivity(), search, null, BaseLocation.listType, false) {
            });
            // The progress shows until onResult or onFailure.
            setLoading(true);
        } catch (Exception e) {
            // A bad URL or an encoding error is only logged; the list keeps what it showed.
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onResult(ServiceResult<List<BaseLocation>> result) {
        searchTask = null;
        setLoading(false);
        List<BaseLocation> found = result.getData();
        // A null result leaves the list as it was; otherwise the found stations are ordered by
        // distance when a device location was set.
        if (found != null) {
            show(lastLocation != null ? LocationSorter.sortByDistance(found, lastLocation) : found);
        }
    }

    @Override
    public void onFailure() {
        searchTask = null;
        setLoading(false);
    }

    private void show(List<BaseLocation> locations) {
        // shown and the adapter are cleared and filled together, so positions keep matching.
        shown.clear();
        adapter.clear();
        if (locations != null) {
            for (BaseLocation location : locations) {
                shown.add(location);
                adapter.add(location.getText());
            }
        }
    }

    private void showSelected() {
        selectedView.removeAllViews();
        for (final BaseLocation location : selected) {
            TextView view = new TextView(getActivity());
            view.setText(location.getText());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing rebuilds the chosen list at once; only adding is checked against
                    // the maximum.
                    selected.remove(location);
                    showSelected();
                }
            });
            selectedView.addView(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseLocation location = shown.get(position);
        // The maximum defaults to 1 when setMaxLocations was never called.
        int max = getArguments().getInt(ARG_MAX, 1);
        if (max <= 1) {
            // In single choice the tap replaces the selection, sends it as if OK were pressed, and
            // closes the dialog, since dismiss alone would send nothing.
            selected.clear();
            selected.add(location);
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        } else if (selected.size() < max) {
            selected.add(location);
            showSelected();
        }
    }

    /**
     * OK: the chosen stations go to the target fragment.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_LOCATIONS, selected);
        // The target fragment must be set; the result goes straight to its onActivityResult with
        // RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
