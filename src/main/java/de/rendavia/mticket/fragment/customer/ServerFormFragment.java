/*
 * onStart loads the field definitions once per view, and showFields turns them into a FormLayout.
 * A tap on save checks the form, collects its values and sends createSaveRequest. An answer with
 * "errors" goes back into the form; any other answer goes to onSaved. Only one request runs at a
 * time: run shows the progress and sets task, FormTask.onFinished hides the progress and clears
 * task, and onStop cancels a running request.
 */
package de.rendavia.mticket.fragment.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.view.FieldFormLayout;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.mticket.view.FormLayout;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form of the server's field definitions that is saved to the server, which answers
 * {"errors"} (field name to message) or what the subclass reads in {@link #onSaved}.
 */
public abstract class ServerFormFragment extends TicketBaseFragment implements View.OnClickListener {

    private ViewGroup formContainer;
    private View progress;
    /**
     * Null until fields are shown; onCreateView resets it so a new view loads its fields again
     * instead of keeping a form of the old views.
     */
    FormLayout form;
    RequestTask<?> task;

    /**
     * @return the request of the field definitions
     */
    protected abstract Request<List<FieldDefinition>> createFieldsRequest();

    protected abstract Request<JsonObject> createSaveRequest(JsonObject values);

    /**
     * Called with the values sent and the server's answer when they were saved.
     */
    protected abstract void onSaved(JsonObject values, JsonObject answer);

    protected abstract int getTitleId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_server_form, container, false);
        formContainer = (ViewGroup) view.findViewById(R.id.form_fields);
        progress = view.findViewById(R.id.form_progress);
        view.findViewById(R.id.form_save).setOnClickListener(this);
        form = null;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // No reload when the form already exists or a request is still running.
        if (form == null && task == null) {
            loadFields();
        }
    }

    @Override
    public void onStop() {
        if (task != null) {
            task.cancel();
            // Cleared so the next onStart can start the field load again.
            task = null;
        }
        super.onStop();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(getTitleId());
    }

    protected void loadFields() {
        run(new FormTask<List<FieldDefinition>>() {
            @Override
            protected void onSuccess(List<FieldDefinition> fields) {
                showFields(fields);
            }
        }, createFieldsRequest());
    }

    protected final void showFields(List<FieldDefinition> fields) {
        // Clearing first keeps a second showFields from adding the fields twice.
        formContainer.removeAllViews();
        FormBuilder builder = new FormBuilder(this, formContainer, false);
        builder.inflate(fields);
        form = new FieldFormLayout(getActivity(), builder.getFields());
    }

    @Override
    public void onClick(View v) {
        // Ignored before the form exists, while a request runs, and when hasErrors(true) reports
        // errors.
        if (form == null || task != null || form.hasErrors(true)) {
            return;
        }
        final JsonObject values = new JsonObject();
        form.collectValues(values, false, false);
        run(new FormTask<JsonObject>() {
            @Override
            protected void onSuccess(JsonObject answer) {
                // "errors" maps field names to messages: {"errors":{"email":"invalid"}} gives
                // email -> "invalid" for showErrors; a value that is not a primitive makes
                // getAsString throw.
                if (answer.has("errors")) {
                    Map<String, String> errors = new HashMap<>();
                    for (Map.Entry<String, JsonElement> error : answer.getAsJsonObject("errors").entrySet()) {
                        errors.put(error.getKey(), error.getValue().getAsString());
                    }
                    form.showErrors(errors);
                } else {
                    onSaved(values, answer);
                }
            }
        }, createSaveRequest(values));
    }

    /**
     * The progress is shown and task is set before execute, so onClick and onStart see the request
     * as running at once.
     */
    private <T> void run(RequestTask<T> requestTask, Request<T> request) {
        progress.setVisibility(View.VISIBLE);
        task = requestTask;
        requestTask.execute(request);
    }

    /**
     * A request of the form: the progress shows until it is answered.
     */
    private abstract class FormTask<T> extends RequestTask<T> {

        FormTask() {
            super(getActivity(), mActivity, mActivity);
        }

        @Override
        protected void onFinished() {
            // Runs for every outcome, so the progress never stays visible after an answer or a
            // failure.
            progress.setVisibility(View.GONE);
            task = null;
        }
    }
}
