/*
 * Syncs the active backend's resource files with the server's list. run() fetches the list and
 * makes sure a file named by each entry's hash exists under filesDir/resources, downloading only
 * the missing ones. It upserts the entry into table resource and announces it by local broadcast.
 * A final broadcast reports success or the exception. download() writes into a ".part" file and
 * renames it only after a complete transfer. Because of that, an existing file always holds
 * complete content.
 */
package de.rendavia.mticket.services.resources;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.task.SyncJob;
import de.rendavia.mticket.util.GsonProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the backend's resource files (logos, images) listed by the server into table resource and
 * the files &lt;filesDir&gt;/resources/&lt;hash&gt;; a file whose content is stored already is not
 * fetched again. Announces each listed file (ACTION_FILE_LOADED) and the end of the run
 * (ACTION_FINISHED) by local broadcast.
 */
public class ResourceService extends JobService {

    /**
     * Local broadcast actions: FILE_LOADED once per listed entry, then FINISHED once per run,
     * unless an unchecked exception ends the run first.
     */
    public static final String ACTION_FINISHED = "de.rendavia.mticket.services.resources.FINISHED";
    public static final String ACTION_FILE_LOADED = "de.rendavia.mticket.services.resources.FILE_LOADED";
    /**
     * Extra keys: a boolean on FINISHED, and the file path plus the Resource object on
     * FILE_LOADED.
     */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_PATH = "path";
    public static final String RESULT_RESOURCE = "resource";

    private static final String TAG = ResourceService.class.getSimpleName();

    public ResourceService() {
        super(TAG);
    }

    public static void start(Context context) {
        start(context, ResourceService.class, null, null);
    }

    public static boolean isWorking() {
        return isRunning(ResourceService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Preset to false, so every caught failure reports false without setting the flag again.
        Intent finished = new Intent(ACTION_FINISHED).putExtra(RESULT_SUCCESS, false);
        try {
            Backend backend = BackendManager.getActiveBackend();
            File dir = new File(getFilesDir(), "resources");
            // The directory may already exist.
            dir.mkdirs();
            // The list is fetched without a body. A missing "resources" array gives a null from
            // getAsJsonArray, and iterating it throws.
            for (JsonElement item : SyncJob.fetch(this, backend.getResourceListUrl(), null).getAsJsonArray("resources")) {
                // Breaking out still reaches the success flag below, so a stopped run reports
                // success for the entries it handled.
                if (isCancelled()) {
                    break;
                }
                JsonObject json = item.getAsJsonObject();
                // The file is named by content hash, so two entries with the same hash share one
                // file and it is downloaded once.
                File file = new File(dir, json.get("hash").getAsString());
                if (!file.exists()) {
                    download(new URL(json.get("url").getAsString()), file);
                }
                ContentValues values = new ContentValues();
                values.put("backend", backend.getBackendId());
                // All five members must be present. A missing one throws a NullPointerException,
                // which is not an IOException or a SyncJob.Failure, so the catch below does not
                // take it.
                for (String column : new String[]{"identifier", "hash", "mimetype", "size", "url"}) {
                    values.put(column, json.get(column).getAsString());
                }
                DatabaseHelper.getInstance(this).getWritableDatabase()
                        .insertWithOnConflict("resource", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Sent for files that already existed too, so listeners hear about every listed
                // resource.
                broadcasts.sendBroadcast(new Intent(ACTION_FILE_LOADED).putExtra(RESULT_PATH, file.getPath())
                        .putExtra(RESULT_RESOURCE, GsonProvider.getGson().fromJson(json, Resource.class)));
            }
            finished.putExtra(RESULT_SUCCESS, true);
        } catch (SyncJob.Failure | IOException e) {
            // Both caught exception types are Serializable, so they fit into the Intent.
            finished.putExtra("exception", e);
        }
        broadcasts.sendBroadcast(finished);
    }

    /**
     * Writes the file whole or not at all.
     */
    private void download(URL url, File file) throws IOException {
        // Opening the FileOutputStream truncates a ".part" file left by an earlier failed run.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", BackendManager.getActiveBackend().getUserAgent());
            // Any code but 200 fails the download before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + connection.getResponseCode() + ": " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
        // The target appears only after the whole body was written. If anything throws earlier,
        // the target stays absent and the next run downloads it again.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
    }
}
