/*
 * Callback for a revoke sent from TConnectListFragment. The response carries a message, which is
 * shown as a long toast, and a list of blocks. Those blocks replace the fragment's fields and form
 * exactly as the load task does, so the screen reflects the response without a separate load
 * request.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.model.tconnect.TConnectRevokeResponse;
import de.rendavia.mticket.view.FieldFormLayout;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

import java.util.List;

final class TConnectRevokeTask extends RequestTask<TConnectRevokeResponse>
{
    final TConnectListFragment fragment;

    TConnectRevokeTask(TConnectListFragment fragment, Context context, UnauthorizedListener authListener, HttpErrorListener errorListener)
    {
        super(context, authListener, errorListener);

        this.fragment = fragment;
    }

    @Override
    protected final void onSuccess(TConnectRevokeResponse response)
    {
        // display the response message as toast message
        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();

        // get the FormView blocks
        List blocks = response.getBlocks();

        // empty or not?
        if (blocks.isEmpty()) {
            // An empty block list in the response hides the list and shows the empty view, as
            // after a load.
            fragment.emptyView.setVisibility(View.VISIBLE);
            fragment.blocksContainer.setVisibility(View.GONE);
        }
        else {
            fragment.emptyView.setVisibility(View.GONE);
            fragment.blocksContainer.setVisibility(View.VISIBLE);
        }

        // build adapter
        fragment.blocksContainer.removeAllViews();
        // Rows are cleared first so the rebuilt fields replace the previous ones rather than add
        // to them.
        FormBuilder formBuilder = new FormBuilder(fragment, fragment.blocksContainer, false);
        formBuilder.build(blocks);
        // The new form replaces the old one, so a further revoke reads its values from these
        // fields.
        fragment.form = new FieldFormLayout(fragment.getContext(), formBuilder.getFields());
    }

    @Override
    protected final void onFinished()
    {
        // Only the task reference is cleared here; the loading spinner is not touched by revokes.
        fragment.revokeTask = null;
    }
}
