/*
 * Callback for the permissions load of TConnectListFragment. On success it shows either the empty
 * view or the blocks container, depending on whether the response has blocks. It then rebuilds the
 * field views from those blocks and stores a new form on the fragment. onFinished hides the
 * loading spinner and drops the fragment's reference to this task.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.model.tconnect.TConnectPermissionsResponse;
import de.rendavia.mticket.view.FieldFormLayout;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

import java.util.List;

final class TConnectLoadTask extends RequestTask<TConnectPermissionsResponse>
{
    /**
     * Fragment whose views and fields the callbacks write directly; it is held for the task's
     * whole lifetime.
     */
    final TConnectListFragment fragment;

    TConnectLoadTask(TConnectListFragment fragment, Context context, UnauthorizedListener authListener, HttpErrorListener errorListener)
    {
        super(context, authListener, errorListener);

        this.fragment = fragment;
    }

    @Override
    protected final void onSuccess(TConnectPermissionsResponse response)
    {
        // get the FormView blocks
        List blocks = response.getBlocks();

        // empty or not?
        if (blocks.isEmpty()) {
            // With no blocks only the empty view shows; the form below is still rebuilt, from the
            // empty list.
            fragment.emptyView.setVisibility(View.VISIBLE);
            fragment.blocksContainer.setVisibility(View.GONE);
        }
        else {
            fragment.emptyView.setVisibility(View.GONE);
            fragment.blocksContainer.setVisibility(View.VISIBLE);
        }

        // build adapter
        fragment.blocksContainer.removeAllViews();
        // The old rows were removed just before, so a later load replaces the fields instead of
        // appending a second copy.
        FormBuilder formBuilder = new FormBuilder(fragment, fragment.blocksContainer, false);
        formBuilder.build(blocks);
        // Replacing the form makes later revokes collect values from the new fields.
        fragment.form = new FieldFormLayout(fragment.getContext(), formBuilder.getFields());
    }

    @Override
    protected final void onFinished()
    {
        fragment.loadingSpinner.setVisibility(View.GONE);
        // Clearing the reference leaves a later onPause nothing to cancel and lets the next load
        // start fresh.
        fragment.permissionsTask = null;
    }
}
