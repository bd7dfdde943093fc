/*
 * Builds AlertDialog builders for error messages, each starting with the error title and the
 * shared neutral dialog_set button. createErrorBuilder adapts title, message and buttons to an
 * HttpResponseStatus. The status code picks title and message resources. The message can be
 * overridden by the server message and then by an attached ErrorDialog, whose buttons take over
 * the dialog slots. The class is itself a dialog, but its onCreate only defers to the base class,
 * so the static methods carry the logic.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.rendavia.mticket.action.ActionClickListener;
import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.model.dialog.ErrorDialogButton;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.util.StringUtil;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

public class ErrorDialogFactory extends BaseAlertDialog {
    private static final String TAG = ErrorDialogFactory.class.getSimpleName();

    /**
     * Dialog slots to fill, indexed by the number of server-supplied buttons capped at three. One
     * button goes to the neutral slot, and two go to neutral and positive. Three or more go to
     * negative, neutral and positive in list order, and buttons past the third are ignored.
     */
    private static final int[][] BUTTON_TYPES = { {}, { AlertDialog.BUTTON_NEUTRAL },
        { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE },
        { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE }
    };

    public ErrorDialogFactory(Context context) {
        super(context);
    }

    public static Builder newErrorBuilder(Context context) {
        return createNeutralBuilder(context)
                .setTitle(R.string.error);
    }

    public static Builder createErrorBuilder(Context context,
                                                    HttpResponseStatus httpResponseStatus) {
        int errorMessageRes;
        int errorTitleRes;
        boolean showWlanSettings = false;

        Builder errorDialogBuilder = newErrorBuilder(context);

        // Codes 0 to 5 are not HTTP statuses; they select the network and signature messages, and
        // code 4 additionally offers the Wi-Fi settings. Any code without a case falls back to the
        // unknown-error texts, e.g. 502 gives error_unknown_error_occured.
        switch (httpResponseStatus.getStatusCode()) {
            case 404:
                errorMessageRes = R.string.error_not_found;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 400:
                errorMessageRes = R.string.error_request_structure_wrong;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 401:
                errorMessageRes = R.string.error_wrong_auth;
                errorTitleRes = R.string.error_wrong_auth_title;
                break;
            case 5:
                errorMessageRes = R.string.error_invalid_signature;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 409:
                errorMessageRes = R.string.error_app_version_outdated;
                errorTitleRes = R.string.error_app_version_outdated_title;
                break;
            case 410:
                errorMessageRes = R.string.error_os_version_outdated;
                errorTitleRes = R.string.error_app_version_outdated_title;
                break;
            case 500:
                errorMessageRes = R.string.error_internal_server_error;
                errorTitleRes = R.string.error_internal_server_error_title;
                break;
            case 503:
                errorMessageRes = R.string.error_system_maintenance;
                errorTitleRes = R.string.error_system_maintenance_title;
                break;
            case 0:
                errorMessageRes = R.string.error_network_unreachable;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 2:
                errorMessageRes = R.string.error_network_connection_timeout;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 3:
                errorMessageRes = R.string.error_network_socket_timeout;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 1:
                errorMessageRes = R.string.error_network_no_http_response;
                errorTitleRes = R.string.error_network_unreachable_title;
                break;
            case 4:
                errorMessageRes = R.string.error_network_no_internet;
                errorTitleRes = R.string.error_network_unreachable_title;
                showWlanSettings = true;
                break;
            default:
                errorMessageRes = R.string.error_unknown_error_occured;
                errorTitleRes = R.string.error_unknown_error_occured_title;
                break;
        }

        if (errorDialogBuilder != null) {
            errorDialogBuilder.setTitle(errorTitleRes);

            if (showWlanSettings) {
                // Opens the system Wi-Fi settings; server-supplied buttons below replace this one
                // when they fill the positive slot.
                errorDialogBuilder.setPositiveButton(R.string.dialog_settings,
                        new WifiSettingsClickListener(context));
            }
        }

        // Message precedence, lowest first: the resource text, then a non-empty server message,
        // then the message of an attached ErrorDialog.
        CharSequence errorMessage = context.getText(errorMessageRes);
        if (StringUtil.isNotEmpty(httpResponseStatus.getServerMessage())) {
            errorMessage = httpResponseStatus.getServerMessage();
        }

        if (httpResponseStatus.getErrorDialog() != null) {
            ErrorDialog errorDialog = httpResponseStatus.getErrorDialog();
            if (errorDialog.getMessage() != null) {
                errorMessage = errorDialog.getMessage();
            }
            List<ErrorDialogButton> buttons = errorDialog.getButtons();
            // Example: three buttons select the last row, so buttons 0, 1 and 2 become negative,
            // neutral and positive; with an empty list no slot changes and the default neutral
            // button stays.
            int[] buttonTypes = BUTTON_TYPES[Math.min(buttons.size(),
                    BUTTON_TYPES.length - 1)];
            int i = 0;
            for (int buttonType : buttonTypes) {
                ErrorDialogButton button = buttons.get(i++);
                CharSequence buttonTitle = button.getTitle();
                DialogInterface.OnClickListener clickListener = null;
                // Only "action" buttons get a listener, built from their "identifier" parameter;
                // every other type keeps a null listener, so clicking it just closes the dialog.
                if ("action".equals(button.getType())) {
                    clickListener = ActionClickListener.create(context,
                            (String) button.getParameters().get("identifier"));
                } else if ("cancel".equals(button.getType())) {
                    // NO-OP
                }
                switch (buttonType) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        errorDialogBuilder.setNegativeButton(buttonTitle, clickListener);
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        errorDialogBuilder.setNeutralButton(buttonTitle, clickListener);
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        errorDialogBuilder.setPositiveButton(buttonTitle, clickListener);
                        break;
                }
            }
        }

        // Set last so the message reflects every override above.
        errorDialogBuilder.setMessage(errorMessage);

        return errorDialogBuilder;
    }

    public static Builder createErrorBuilderWithMessage(Context context,
                                                        CharSequence errorMessage) {
        return newErrorBuilder(context).setMessage(errorMessage);
    }

    public static Builder createErrorBuilderWithResId(Context context,
                                                        int errorMessageRes) {
        return newErrorBuilder(context).setMessage(errorMessageRes);
    }

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
