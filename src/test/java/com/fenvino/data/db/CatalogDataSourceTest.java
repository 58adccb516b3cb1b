/*
 * Checks the catalog database schema and CatalogDBHelper's upgrade rule. assertSchema requires
 * every table named in Tables to have _ID as its primary key and at least one user index to exist.
 * An upgrade to version 2 keeps the data, while any other upgrade drops and recreates the tables.
 */
package com.fenvino.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogDataSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertSchema(SQLiteDatabase db) throws Exception {
        // Every public field of Tables is read as a table name.
        for (Field f : Tables.class.getFields()) {
            String table = (String) f.get(null);
            Cursor c = db.rawQuery("SELECT pk FROM pragma_table_info(?) WHERE name = ?", new String[]{table, TableColumns._ID});
            assertTrue(table, c.moveToFirst());
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
        // Names starting with "sqlite_" are SQLite's own automatic indexes, so only the schema's
        // explicit indexes are counted.
        assertTrue(DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                new String[]{"index", "sqlite_%"}) > 0);
    }

    @Test
    public void createsTablesAndUpgradeOtherThanTwoRecreatesThem() throws Exception {
        // Building the data source opens the database and creates the tables.
        SQLiteDatabase db = new CatalogDataSource(context).database;
        assertSchema(db);

        ContentValues row = new ContentValues();
        row.put(TableColumns.TITLE, "Author");
        db.insert(Tables.AUTHORS, null, row);
        CatalogDBHelper helper = new CatalogDBHelper(context);
        // Going from 1 to 2 keeps the inserted row. Going from 1 to 3 empties the table, and the
        // full schema is then checked again.
        helper.onUpgrade(db, 1, 2);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, Tables.AUTHORS));
        helper.onUpgrade(db, 1, 3);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, Tables.AUTHORS));
        assertSchema(db);
    }
}
