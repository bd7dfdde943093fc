/*
 * Checks that FavoriteStore saves favourites, assigns them an id, loads them back with every
 * stored field, and updates them in place when they are saved again. nameExists answers per
 * backend. A favourite whose product row is missing makes the save fail with a SQLite constraint
 * error.
 */
package de.rendavia.mticket.store.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.product.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills every stored field except the id and the relation data, which the first test sets
     * itself.
     */
    private static Favorite favorite(String name, String backend, long productId) {
        Favorite favorite = new Favorite();
        favorite.setName(name);
        favorite.setBackendId(backend);
        favorite.setProductId(productId);
        favorite.setCartProductJson("{'productId':7}");
        favorite.setFieldValuesJson("{'zone':'100'}");
        return favorite;
    }

    @Test
    public void favouritesAreSavedLoadedAndTheirNamesTaken() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        // Product 7 has to exist before saving, as aFavouriteNeedsItsProduct shows.
        db.getWritableDatabase().execSQL("INSERT INTO product (product_id) VALUES (7)");
        FavoriteStore store = new FavoriteStore(context, db);
        assertFalse(store.nameExists("Work"));

        Favorite work = favorite("Work", "live", 7);
        work.setRelationRef("ref");
        work.setRelationPath("path");
        store.save(work);
        store.save(favorite("Home", "other", 7));
        assertTrue(store.nameExists("Work"));
        // Names are taken per backend.
        assertFalse(store.nameExists("Home"));

        // save writes the new id back into the object that was passed in, so work.getId() is
        // usable here.
        Favorite loaded = store.load(work.getId());
        assertEquals("Work", loaded.getName());
        assertEquals("live", loaded.getBackendId());
        assertEquals(7, loaded.getProductId());
        assertEquals("{'productId':7}", loaded.getCartProductJson());
        assertEquals("{'zone':'100'}", loaded.getFieldValuesJson());
        // Setting a relation ref and a relation path makes the favourite relation based.
        assertTrue(loaded.isRelationBased());
        assertEquals("path", loaded.getRelationPath());

        // Saving a loaded favourite updates it under its id.
        loaded.setCartProductJson("{'productId':8}");
        store.save(loaded);
        // Saving an already loaded favourite keeps its id, and the next load returns the new JSON.
        assertEquals(work.getId(), loaded.getId());
        assertEquals("{'productId':8}", store.load(work.getId()).getCartProductJson());
        // An id with no row gives null.
        assertNull(store.load(99));
    }

    @Test(expected = SQLiteConstraintException.class)
    public void aFavouriteNeedsItsProduct() throws Exception {
        // A fresh database has no product 7, so the save breaks a constraint.
        new FavoriteStore(context, TestDatabase.open(context)).save(favorite("Work", "live", 7));
    }
}
