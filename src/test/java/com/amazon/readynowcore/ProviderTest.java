/*
 * Checks the content provider that client apps reach through the ContentResolver, and the
 * DatabaseHelper selection methods over the same table. Rows are added with the small insert
 * helper and read back as space-separated asins. The expected strings therefore list asins in
 * cursor order.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.content.DatabaseHelper;

import org.junit.Test;

/** The provider client apps use, and the selections the app builds on it. */
public class ProviderTest extends ReadyNowTestCase {

    /**
     * Returns the new row's uri, or null when the provider refuses the insert.
     */
    private Uri insert(String asin, int user, int state, int root) {
        ContentValues row = new ContentValues();
        row.put("asin", asin);
        row.put("user_id", user);
        row.put("state", state);
        row.put("storage_root", root);
        return app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row);
    }

    /**
     * Reads the provider's last update time through call(); it is -1 before anything has been
     * written.
     */
    private long lastUpdateTime() {
        return app.getContentResolver().call(ReadyNowContract.BASE_CONTENT_URI, "get_last_update_time", null, null)
                .getLong("last_update_time");
    }

    /**
     * Closes the cursor itself, so callers can pass a query inline.
     */
    private String asins(Cursor cursor) {
        StringBuilder asins = new StringBuilder();
        while (cursor.moveToNext()) {
            asins.append(cursor.getString(cursor.getColumnIndex("asin"))).append(' ');
        }
        cursor.close();
        return asins.toString().trim();
    }

    @Test
    public void clientAppsQueryInsertUpdateAndDeleteItemsOncePerAsinAndUser() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        assertEquals(-1, lastUpdateTime());

        Uri item = insert("A1", 0, 1, 1);
        // A second A1 for user 0 is refused with null while user 10 is accepted, so uniqueness is
        // per asin and user pair.
        assertNull(insert("A1", 0, 1, 1));
        assertNotNull(insert("A1", 10, 1, 1));
        long inserted = lastUpdateTime();
        assertTrue(inserted > 0);

        ContentValues downloaded = new ContentValues();
        downloaded.put("state", 9);
        assertEquals(1, resolver.update(item, downloaded, null, null));
        try (Cursor cursor = resolver.query(item, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            assertEquals(9, cursor.getInt(cursor.getColumnIndex("state")));
            assertTrue(cursor.getLong(cursor.getColumnIndex("creation_time")) > 0);
            assertTrue(cursor.getLong(cursor.getColumnIndex("cached_time")) > 0);
        }

        // Deleting user 0's row leaves user 10's A1, so the full query still lists A1 exactly
        // once.
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals("A1", asins(resolver.query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, null)));
        assertTrue(lastUpdateTime() >= inserted);
    }

    @Test
    public void selectionsJoinClausesWithAndAndGroupsOfStatesAndRoots() {
        insert("A", 0, 1, 1);
        insert("B", 0, 9, 2);
        insert("C", 0, 9, 3);
        insert("D", 0, 10, 1);
        insert("E", 5, 9, 1);
        DatabaseHelper helper = new DatabaseHelper(app);
        String[] projection = {"asin"};

        // Root 1 returns A, B and E. B is stored at root 2, and D, although at root 1, is left
        // out; its state is 10.
        assertEquals("A B E", asins(helper.queryRNCacheItemsByStorageRoot(1, projection)));
        // For states 9 or 10 and root 1, ordered by asin, the result is B D E, again taking in B
        // from root 2.
        assertEquals("B D E", asins(helper.queryByStateAndStorageRoot(new Integer[] {9, 10}, new int[] {1}, projection,
                "asin")));
        // A single state with root 3 matches only C, and a null order leaves the database's order.
        assertEquals("C", asins(helper.queryByStateAndStorageRoot(9, new int[] {3}, projection, null)));

        // E, the only user-5 row, moves to state 4 and is then deleted. After that, updateById(5,
        // ...) matches no rows.
        assertEquals(1, helper.updateState("E", 5, 4));
        assertEquals(1, helper.deleteByUser(5));
        assertEquals(0, helper.updateById(5, "state", 1));
        // States 1 and 9 now match only A, B and C, since D has state 10 and E is gone.
        assertEquals("A B C", asins(helper.queryByState(new Integer[] {1, 9}, projection, "asin")));
    }
}
