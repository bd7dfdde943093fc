/*
 * Background task that switches the app to another backend while a non-cancelable progress dialog
 * blocks the activity. When the chosen backend differs from the active one, it clears the stored
 * product category and stops the widget update service. It then waits for the manifest sync,
 * ticket sync and ticket download services, runs the matching tasks inline, and clears the cache.
 * The choice is saved and reloaded in either case. After a real change the activity either returns
 * a result to its caller or restarts itself.
 */
package de.rendavia.mticket.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.task.ticket.TicketDownloadTask;
import de.rendavia.mticket.task.ticket.TicketSyncTask;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rentero.mobile.android.wienerlinien.R;

public class BackendChangeTask extends AsyncTask< Backend, Void, Boolean > {

    private static final String tag = BackendChangeTask.class.getSimpleName();

    private RenteroActivity activity;

    private ProgressDialog progressDialog;


    public BackendChangeTask( RenteroActivity activity ) {
        this.activity = activity;
    }


    @Override
    protected void onPreExecute() {
        new StringBuilder( "Starting " ).append( tag );
        this.progressDialog = new ProgressDialog( this.activity );
        this.progressDialog.setTitle( R.string.dialog_progress_wait_title );
        this.progressDialog.setMessage( this.activity.getString( R.string.progress_backend_change ) );
        this.progressDialog.setCancelable( false );
        this.progressDialog.show();
    }

    @Override
    protected Boolean doInBackground( Backend... backendArray ) {
        boolean backendChanged = false;

        // Only the first argument is read. A null backend skips both the reset work and the
        // saving, so the task returns false.
        if ( backendArray[ 0 ] != null ) {
            Backend activeBackend = BackendManager.getActiveBackend();
            // Choosing the backend that is already active skips all reset work; the backend is
            // only saved and reloaded, and the task returns false.
            if ( !backendArray[ 0 ].equals( activeBackend ) ) {
                Prefs.remove( this.activity, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID );
                AppWidgetUpdateService.stop( this.activity );
                // Each loop polls every 250 ms while its service reports that it is running, so
                // the inline tasks below start only after all three services have stopped.
                while ( ManifestSyncService.isRunning( this.activity ) ) {
                    new StringBuilder().append( ManifestSyncService.TAG )
                            .append( " is still running" );
                    SystemClock.sleep( 250 );
                }
                while ( TicketSyncService.isRunning( this.activity ) ) {
                    new StringBuilder().append( TicketSyncService.TAG )
                            .append( " is still running" );
                    SystemClock.sleep( 250 );
                }
                while ( TicketDownloadService.isRunning( this.activity ) ) {
                    new StringBuilder().append( TicketDownloadService.TAG ).append( " is running" );
                    SystemClock.sleep( 250 );
                }

                DatabaseHelper dbHelper = DatabaseHelper.getInstance( this.activity );
                // The manifest, ticket sync and ticket download tasks run one after another on
                // this worker thread, because run is called directly.
                new ManifestSyncTask( this.activity, dbHelper )
                        .run();

                Prefs.remove( this.activity, MobileShopPrefKey.LAST_MANIFEST_SYNC );
                new TicketSyncTask( this.activity, dbHelper )
                        .run();
                new TicketDownloadTask( this.activity, dbHelper )
                        .run();

                CacheCleaner.clear( this.activity );

                backendChanged = true;
            }

            // Saving and then loading makes the chosen backend active. This happens only after the
            // sync tasks and cache clearing above have finished.
            BackendManager.saveActiveBackend( this.activity, backendArray[ 0 ] );
            BackendManager.loadActiveBackend( this.activity );
        }
        return backendChanged;
    }

    @Override
    protected void onPostExecute( Boolean backendChanged ) {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }

        // The products widget is refreshed whether or not the backend changed.
        ProductsAppWidgetProvider.updateProducts( activity, false );

        if ( backendChanged ) {
            activity.getFragmentController().setStateSaved( true );
            // When the activity was started for a result, it reports result code 195935983 to its
            // caller and closes instead of restarting.
            if ( activity.getCallingActivity() != null ) {
                activity.setResult( 195935983 );
                activity.finish();
            }
            else {
                // recreate is available from Honeycomb on and is used only for a top-level
                // activity. A child activity or an older platform falls back to finishing and then
                // restarting with the activity's own intent.
                if ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                        && ( activity.getParent() == null ) ) {
                    activity.recreate();
                }
                else {
                    // Restart the activity without animation
                    Intent intent = activity.getIntent();
                    // The transition is set to 0, 0 both before and after finish, and the intent
                    // carries FLAG_ACTIVITY_NO_ANIMATION, so neither the closing activity nor the
                    // restarted one animates.
                    activity.overridePendingTransition( 0, 0 );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    activity.finish();
                    activity.overridePendingTransition( 0, 0 );
                    activity.startActivity( intent );
                }
            }
        }
    }
}
