/*
 * Appends each finished purchase's buy request as one line of Gson JSON to a file in the app's
 * files directory, so the file grows by one line per insert and is never rewritten here.
 */
package de.rendavia.mticket.dao.purchase;

import android.content.Context;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.util.GsonProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records finished purchases. The database has no table for them: each purchase's buy body is
 * appended as one line of JSON to the app's file "purchases".
 */
public class PurchaseDao {

    private static final String TAG = PurchaseDao.class.getSimpleName();

    private final File file;

    public PurchaseDao(Context context, DatabaseHelper dbHelper) {
        this.file = new File(context.getFilesDir(), "purchases");
    }

    public void insert(BuyRequestBody body) {
        try {
            // true opens the file for appending; the first insert creates it.
            Writer writer = new FileWriter(file, true);
            try {
                writer.write(GsonProvider.getGson().toJson(body) + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A failed write is only logged: the purchase is missing from the file and the caller
            // is not told.
            Logger.error(TAG, e);
        }
    }
}
