/*
 * Starts and controls the manifest sync as a job of the shared JobService base. The static start
 * puts the caller's locale into an Intent extra, and run reads it back and builds a
 * ManifestSyncTask from this service, the shared database helper and that locale. The task reports
 * to the receiver that was handed to start.
 */
package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;

/**
 * Runs the manifest sync (ManifestSyncTask): result codes 1 products synced, 20 messages synced,
 * -1 failed (status in the data).
 */
public class ManifestSyncService extends JobService {

    public static final String TAG = ManifestSyncService.class.getSimpleName();

    /**
     * Key shared by start, which writes the locale, and run, which reads it; if the two ever
     * differ, getStringExtra returns null and the task gets no locale.
     */
    private static final String EXTRA_LOCALE = "locale";

    public ManifestSyncService() {
        super(TAG);
    }

    /**
     * @param passive the product list's refresh; it downloads the catalogue as every sync does
     * @return false while a sync is running
     */
    public static boolean start(Context context, ResultReceiver receiver, boolean passive, String locale) {
        return start(context, ManifestSyncService.class, receiver,
                new Intent().putExtra(EXTRA_LOCALE, locale));
    }

    public static void stop(Context context) {
        stop(ManifestSyncService.class);
    }

    public static boolean isRunning(Context context) {
        return isRunning(ManifestSyncService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        // The service itself is the task's context, and reportTo is given the receiver passed to
        // start together with this service before the task runs on the job.
        new ManifestSyncTask(this, DatabaseHelper.getInstance(this), intent.getStringExtra(EXTRA_LOCALE))
                .reportTo(receiver, this).run();
    }
}
