/*
 * Checks that NotesDatabase builds a fresh schema with a welcome note, and that opening an older
 * database upgrades it in place. Old files are written by hand with raw SQL and stamped with a
 * version number. They are then opened through NotesDatabase so its upgrade runs. Columns are
 * probed with an empty query, and users are read back through UserDao; whether the old user
 * survives depends only on the version the file claimed.
 */
package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.JotterTest;
import app.storage.UserDao;
import model.AccountInfo;

public class NotesDatabaseTest extends JotterTest {

    /**
     * A limit 0 query returns no rows but still reports the table's column names, so
     * getColumnIndex gives -1 for a missing column without reading data.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("select * from " + table + " limit 0", null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    /** Replaces the app's database with one of an old version holding one user. */
    private File oldDatabase(int version) throws Exception {
        ((android.database.sqlite.SQLiteOpenHelper) setStatic("app.storage.BaseNotesDao", "helper", null)).close();
        // With the cached helper closed and cleared just above, the next NotesDatabase open
        // reaches the file rebuilt here rather than a connection to the deleted one.
        File file = app.getDatabasePath("NotesDB");
        app.deleteDatabase("NotesDB");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // This old schema has no user.folder_pass column and no preference table, so the
            // upgrade must add both.
            db.execSQL("create table jotter (id integer primary key, file_name text, note text, safe text,"
                    + " theme text, is_delete integer default 0, folder_id integer default 0, is_hidden integer default 0,"
                    + " top integer default 0, tags text, created_date datetime, updated_date datetime,"
                    + " priority integer default 0, is_folder integer default 0, history_of integer default 0, user_id text)");
            db.execSQL("create table user (email_id text primary key, name text, cc text, mobile text, id text,"
                    + " updated_date datetime, created_date datetime, safe text, dob datetime, sed datetime,"
                    + " is_active integer, token text, is_sync integer, is_active_profile integer)");
            db.execSQL("insert into user (email_id, name, is_active_profile) values ('old@example.com', 'Old', 1)");
            // The stored version decides which upgrade steps run when NotesDatabase next opens the
            // file.
            db.setVersion(version);
        }
        return file;
    }

    @Test
    public void newDatabaseHasSchemaAndWelcomeNote() {
        try (NotesDatabase db = new NotesDatabase(app).open()) {
            SQLiteDatabase sql = db.getHelper().getReadableDatabase();
            assertTrue(hasColumn(sql, "user", "folder_pass"));
            assertTrue(hasColumn(sql, "preference", "pre_value"));
            // Row 1 is the welcome note, stored with the literal user id no-user.
            try (Cursor c = sql.rawQuery("select file_name, user_id from jotter where id = 1", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Welcome", c.getString(0));
                assertEquals("no-user", c.getString(1));
            }
            // A backup leaves out the welcome note and the user table.
            List<Map<String, Map<String, String>>> rows = db.readAllTables(app);
            assertFalse(rows.stream().anyMatch(r -> r.containsKey("jotter") || r.containsKey("user")));
        }
    }

    @Test
    public void versionOneDropsUsersAndVersionTwoKeepsThem() throws Exception {
        // From version 1 the upgrade adds the new column and table but drops the user inserted
        // with is_active_profile 1, so the lookup by flag 1 returns null.
        oldDatabase(1);
        try (NotesDatabase db = new NotesDatabase(app).open()) {
            SQLiteDatabase sql = db.getHelper().getReadableDatabase();
            assertTrue(hasColumn(sql, "user", "folder_pass"));
            assertTrue(hasColumn(sql, "preference", "pre_key"));
        }
        assertEquals(null, new UserDao(app).getUserByFlag((byte) 1));

        // Calling oldDatabase again closes the helper the first open left and rebuilds the file;
        // from version 2 the same user row survives.
        oldDatabase(2);
        try (NotesDatabase db = new NotesDatabase(app).open()) {
            assertTrue(hasColumn(db.getHelper().getReadableDatabase(), "user", "folder_pass"));
        }
        AccountInfo kept = new UserDao(app).getUserByFlag((byte) 1);
        assertEquals("old@example.com", kept.getEmailId());
    }
}
