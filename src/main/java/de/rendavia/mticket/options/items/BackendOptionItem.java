/*
 * Option entry that lets the user switch the app's backend; it stays hidden from the options list
 * because isVisible always returns false. A tap opens a chooser over all backends; picking a
 * different one asks for confirmation, and confirming hands the new backend to BackendChangeTask.
 */
package de.rendavia.mticket.options.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.util.BackendChangeTask;
import de.rentero.mobile.android.wienerlinien.R;

public class BackendOptionItem extends BaseOptionItem {

    public BackendOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_backend), null);
    }

    /**
     * Not stored in the item: it is read from BackendManager on every call, so the shown name
     * follows the active backend.
     */
    @Override
    public CharSequence getDescription() {
        return BackendManager.getActiveBackend().getDisplayName();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // we want to hide that item
        return false;
    }

    @Override
    public void onAction(final BaseOptionFragment fragment) {
        // Throws IllegalStateException for any other host, since the cast below and the change
        // task need a RenteroActivity.
        if (!(fragment.getActivity() instanceof de.rendavia.mticket.RenteroActivity)) {
            throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.TAG);
        }

        // The check above makes this cast succeed.
        final RenteroActivity activity = (RenteroActivity) fragment.getActivity();

        final String dialogTitle = activity.getString(R.string.dialog_backend_choice);
        BackendManager.createBackendChooser(activity, dialogTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                // The clicked index is used as a position in BackendManager.getAllBackends(), so
                // the chooser must list its entries in that list's order.
                final Backend newBackend = BackendManager.getAllBackends().get(which);

                // Picking the backend that is already active shows no confirmation and only closes
                // the chooser.
                if (!newBackend.equals(BackendManager.getActiveBackend())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.backend);
                    builder.setMessage(R.string.dialog_backend_change_confirm);
                    // Back and outside taps do not close the confirmation, so it closes only
                    // through its two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The change is carried out by BackendChangeTask for the chosen
                            // backend; this dialog only starts it.
                            new BackendChangeTask(activity).execute(newBackend);
                            dialog.dismiss();
                        }

                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.create().show();
                }

                // Reached on both paths, so the chooser closes whether or not a confirmation was
                // opened.
                dialog.dismiss();
            }
        }).show();
    }
}
