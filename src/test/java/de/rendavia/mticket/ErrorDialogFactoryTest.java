/*
 * Checks that ErrorDialogFactory.createErrorBuilder turns each HTTP status and pseudo-code into
 * the expected title, message and buttons. It also checks that server-sent texts and server-sent
 * dialogs replace the resource texts, that action buttons start their targets, and that the
 * factory can itself be shown as a dialog with its own message. All dialogs are built on one
 * activity that Robolectric creates and sets up.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.wienerlinien.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFactoryTest {

    /**
     * Dialogs need an activity context with a window, so a fully set-up activity is shared by all
     * tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachStatusGetsItsTitleMessageAndButtons() {
        // The title that the network-like statuses and the 400 and 404 errors share.
        int unreachable = R.string.error_network_unreachable_title;
        // Each row holds a status, its title resource and its message resource. Codes 0 to 5 are
        // pseudo-codes, and both -1 and 418 fall through to the unknown-error texts.
        int[][] cases = {
            {400, unreachable, R.string.error_request_structure_wrong},
            {401, R.string.error_wrong_auth_title, R.string.error_wrong_auth},
            {404, unreachable, R.string.error_not_found},
            {409, R.string.error_app_version_outdated_title, R.string.error_app_version_outdated},
            {410, R.string.error_app_version_outdated_title, R.string.error_os_version_outdated},
            {500, R.string.error_internal_server_error_title, R.string.error_internal_server_error},
            {503, R.string.error_system_maintenance_title, R.string.error_system_maintenance},
            {0, unreachable, R.string.error_network_unreachable},
            {1, unreachable, R.string.error_network_no_http_response},
            {2, unreachable, R.string.error_network_connection_timeout},
            {3, unreachable, R.string.error_network_socket_timeout},
            {4, unreachable, R.string.error_network_no_internet},
            {5, unreachable, R.string.error_invalid_signature},
            {-1, R.string.error_unknown_error_occured_title, R.string.error_unknown_error_occured},
            {418, R.string.error_unknown_error_occured_title, R.string.error_unknown_error_occured},
        };
        for (int[] c : cases) {
            AlertDialog dialog = show(new HttpResponseStatus(c[0]));
            // The label makes a failing assertion name its status.
            String code = "status " + c[0];
            assertEquals(code, activity.getString(c[1]), shadowOf(dialog).getTitle().toString());
            assertEquals(code, activity.getString(c[2]), shadowOf(dialog).getMessage().toString());
            // Every status, known or not, gets the same neutral button.
            assertEquals(code, activity.getString(R.string.dialog_set), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            // only "no internet" offers the Wi-Fi settings
            View settings = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button exists for every status but is only visible for pseudo-code 4.
            assertEquals(code, c[0] == 4 ? View.VISIBLE : View.GONE, settings.getVisibility());
        }
        // The label is checked separately because status 4 is the only case where the button
        // shows.
        assertEquals(activity.getString(R.string.dialog_settings), show(new HttpResponseStatus(4)).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void serverTextsAndDialogComeFirst() {
        // A message sent with the status replaces the 503 resource message.
        assertEquals("Back in a moment.", shadowOf(show(new HttpResponseStatus(503, "Back in a moment.", null))).getMessage().toString());

        // The app's parse allows single quotes. Four buttons are sent, and the assertions below
        // show how the first three fill the dialog's slots in the order they were sent.
        ErrorDialog sent = new Gson().fromJson("{'message':'Please update the app.','buttons':["
                + "{'title':'Later','type':'cancel'},{'title':'Update','type':'action','parameters':{'identifier':'store'}},"
                + "{'title':'Help','type':'action','parameters':{'identifier':'help'}},{'title':'Dropped','type':'cancel'}]}", ErrorDialog.class);
        // The sent dialog's message wins over both the status text and the 409 resource.
        AlertDialog dialog = show(new HttpResponseStatus(409, "Outdated.", sent));
        assertEquals("Please update the app.", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The first action goes to neutral and the second to positive, while the cancel button
        // goes to negative.
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Help", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The store action opens the store page of the app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDialogOfTheClassShowsItsMessageAndSetButton() {
        // The factory is itself a dialog, and its public message field is set before it is shown.
        ErrorDialogFactory dialog = new ErrorDialogFactory(activity);
        dialog.message = "Try again.";
        dialog.show();
        assertEquals("Try again.", shadowOf(dialog).getMessage().toString());
        // Shown this way, the set button sits in the positive slot, not the neutral one used for
        // status dialogs.
        assertEquals(activity.getString(R.string.dialog_set), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private AlertDialog show(HttpResponseStatus status) {
        // The dialog is shown before it is returned, because AlertDialog.getButton only returns
        // buttons once the dialog has been shown.
        AlertDialog dialog = ErrorDialogFactory.createErrorBuilder(activity, status).create();
        dialog.show();
        return dialog;
    }
}
