/*
 * Positive button of the backend-change confirmation. It starts a BackendChangeTask for the chosen
 * backend, using the activity held by the choice listener, then closes the dialog.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.util.BackendChangeTask;

final class BackendConfirmListener implements DialogInterface.OnClickListener {
    final BackendChoiceListener parent;

    final Backend backend;

    BackendConfirmListener(BackendChoiceListener parent, Backend backend) {
        this.parent = parent;
        this.backend = backend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BackendChangeTask task = new BackendChangeTask(parent.activity);
        task.execute(backend);
        dialog.dismiss();
    }
}
