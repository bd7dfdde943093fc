package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;

/**
 * Runs the manifest sync (ManifestSyncTask): result codes 1 products synced, 20 messages synced,
 * -1 failed (status in the data).
 */
public class ManifestSyncService extends JobService {

    public static final String TAG = ManifestSyncService.class.getSimpleName();

    /** A passive sync runs only when the last one is older than this. */
    private static final long SYNC_INTERVAL_MILLIS = 60 * 60 * 1000L;
    private static final String EXTRA_PASSIVE = "passive";
    private static final String EXTRA_LOCALE = "locale";

    public ManifestSyncService() {
        super(TAG);
    }

    /**
     * @param passive only if due: a sync within the last hour counts as this one (its codes are
     *                reported at once)
     * @return false while a sync is running
     */
    public static boolean start(Context context, ResultReceiver receiver, boolean passive, String locale) {
        return start(context, ManifestSyncService.class, receiver,
                new Intent().putExtra(EXTRA_PASSIVE, passive).putExtra(EXTRA_LOCALE, locale));
    }

    public static void stop(Context context) {
        stop(ManifestSyncService.class);
    }

    public static boolean isRunning(Context context) {
        return isRunning(ManifestSyncService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        long lastSync = Prefs.getLong(this, MobileShopPrefKey.LAST_MANIFEST_SYNC, 0L);
        if (intent.getBooleanExtra(EXTRA_PASSIVE, false) && System.currentTimeMillis() - lastSync < SYNC_INTERVAL_MILLIS) {
            receiver.send(1, null);
            receiver.send(20, null);
        } else {
            new ManifestSyncTask(this, DatabaseHelper.getInstance(this), intent.getStringExtra(EXTRA_LOCALE))
                    .reportTo(receiver, this).run();
        }
    }
}
