/*
 * Handles an HTTP 404 response by showing a dialog with the server's message, or a generic
 * not-found text when the server sent none. NotFoundClickListener handles the dialog's neutral
 * button. The host and fragment fields are package-visible so that this listener can navigate
 * through them.
 */
package de.rendavia.mticket.util;

import android.app.AlertDialog;
import android.content.Context;

import de.rendavia.mticket.DialogUtils;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rentero.mobile.android.wienerlinien.R;

import java.net.HttpURLConnection;

public final class HttpErrorHandler {

    private Context context;

    FragmentNavigator host;

    ContentFragmentHost fragment;


    public HttpErrorHandler( Context context, FragmentNavigator host, ContentFragmentHost fragment ) {
        this.context = context;
        this.host = host;
        this.fragment = fragment;
    }


    public final boolean handleNotFound( HttpResponseStatus status ) {
        boolean handled;
        // A null status or any other status code shows nothing and returns false, leaving the
        // caller to handle the response. A return of true means the dialog is showing.
        if ( status != null && status.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ) {
            AlertDialog.Builder builder = DialogUtils.createBuilder( context );
            builder.setMessage( status.hasServerMessage() ? status.getServerMessage() : context.getString( R.string.error_not_found ) );
            builder.setNeutralButton( R.string.dialog_set, new NotFoundClickListener( this ) );
            builder.create().show();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }


}
