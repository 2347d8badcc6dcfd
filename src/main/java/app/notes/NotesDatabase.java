/*
 * Wraps a SQLite database named NotesDB at schema version 3 through a nested SQLiteOpenHelper, and
 * exports its rows as string maps. The helper's constructor builds the create statements for the
 * jotter, user, preference and offer tables. onCreate runs them and inserts a welcome note;
 * onUpgrade brings version 1 and 2 databases to version 3. open() must be called before
 * readAllTables, because database is assigned only there. readAllTables lists tables with
 * getTableNames and turns each row into a single-entry map from table name to column values.
 */
package app.notes;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.backup.AppSession;
import app.storage.PreferenceDao;
import app.dravavik.support.BackupManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotesDatabase extends DbDao implements Closeable {

    private final NotesOpenHelper  helper;
    /**
     * Null until open() runs; readAllTables uses it without a check.
     */
    private SQLiteDatabase database;

    /**
     * Creating the helper does not open the database; open() does that.
     */
    public NotesDatabase(final Context context) {
        helper = new NotesOpenHelper(context);

    }

    @Override
    public void close() {
        // Closing the helper closes any database it has opened, including the one held in
        // database.
        helper.close();
    }

    /**
     * Returns table names from sqlite_master in ascending name order, dropping android_metadata in
     * any letter case. readAllTables exports tables in this order.
     */
    @SuppressLint("Range")
    private static String[] getTableNames(SQLiteDatabase db) {
        Cursor cursor =
                db.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name asc",
                        null);
        List<String> tableNames = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (!name.equalsIgnoreCase("android_metadata")) {
                    tableNames.add(name);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return tableNames.toArray(new String[0]);
    }

    /**
     * Builds one list entry per exported row. Each entry is a map with a single key, the table
     * name, whose value maps column name to string. With the four tables created here, names sort
     * as jotter, offer, preference, user. Since user and offer are skipped, jotter rows come first
     * and then preference rows.
     */
    public List<Map<String, Map<String, String>>> readAllTables(Context ctx) {
        final String[] skippedTables = {"user", "offer"};
        List<Map<String, Map<String, String>>> list = new ArrayList<>();
        String[] tableNames = getTableNames(database);
        for (String tableName : tableNames) {
            boolean isSkipped = false;
            // Matching ignores case, so a table named USER is skipped too.
            for (int i = 0; i < skippedTables.length; i++) {
                if (skippedTables[i].equalsIgnoreCase(tableName)) {
                    isSkipped = true;
                    break;
                }
            }
            // The user and offer tables are left out
            if (isSkipped) {
                continue;
            }

            String query = "SELECT  * FROM " + tableName;
            // Unlike the skip list, this match is case-sensitive.
            if (tableName.equals("jotter")) {
                query +=
                        " WHERE id > 1 and is_delete = 0";
                PreferenceDao preferenceDao = new PreferenceDao(ctx);
                // The preference defaults to true, so locked notes are included unless it is set
                // to false. When they are excluded, only rows with a null or empty safe value
                // remain.
                boolean includeLocked = preferenceDao.findPreference("chkIsIncludeLocked").getBoolean(true);
                if (!includeLocked) {
                    query += " and (safe is null or safe = '') ";
                }
            }

            Cursor c = database.rawQuery(query, null);
            // On an empty result, moveToFirst fails and isAfterLast is true, so the loop body
            // never runs.
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                int columnCount = c.getColumnCount();
                // A new map is made for each row, so the list holds one entry per row rather than
                // one per table.
                Map<String, Map<String, String>> obj = new HashMap<>();
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < columnCount; ++i) {
                    if (c.getColumnName(i) != null) {
                        String value;
                        try {
                            // Null values and values that getString cannot read are both stored as
                            // an empty string, so each row map has a value for every named column.
                            value = c.getString(i);
                            if (value == null) {
                                value = "";
                            }
                        } catch (Exception ignored) {
                            value = "";
                        }
                        row.put(c.getColumnName(i), value);
                    }
                }
                obj.put(tableName, row);
                list.add(obj);
                c.moveToNext();
            }
            c.close();
        }
        return list;
    }


    /**
     * Keeps the schema strings as fields so onCreate and onUpgrade run the same statements.
     */
    private static class NotesOpenHelper extends SQLiteOpenHelper {

        /**
         * These column-type fragments end in a comma and space so they can sit between column
         * definitions. The last column of each table uses a fragment without a trailing comma.
         */
        private final String integerDefault = " integer default 0, ";
        private final String jotterSchema;
        private final String userSchema;
        private final String preferenceSchema;
        private final String offerSchema;
        private final String textType = " text, ";
        private final String datetimeDefault = " datetime default current_timestamp, ";

        NotesOpenHelper(final Context context) {
            // SQLiteOpenHelper compares version 3 with the stored version to choose between
            // onCreate, onUpgrade and onDowngrade.
            super(context, "NotesDB", null, 3);
            /*
             * 'jotter' table creating queries
             */
            // Only checked for null; notes default to the "no-user" owner
            Objects.requireNonNull(AppSession.getInstance());
            this.jotterSchema = BackupManager.concat(
                    "create table if not exists ", "jotter",
                    " (",
                    "id", " integer primary key,",
                    "file_name", textType,
                    "note", textType,
                    "safe", textType,
                    "theme", " text default 'PRIMARY', ",
                    "is_delete", integerDefault,
                    "folder_id", " integer default ", 0, ", ",
                    "is_hidden", integerDefault,
                    "top", integerDefault,
                    "tags", textType,
                    "created_date", datetimeDefault,
                    "updated_date", datetimeDefault,
                    "priority", integerDefault,
                    "is_folder", integerDefault,
                    "history_of", integerDefault,
                    "user_id", " text default '", "no-user", "' ",
                    ");"
            );

            /*
             * 'user' table creating queries
             */
            this.userSchema = BackupManager.concat(
                    "create table if not exists ", "user",
                    "(",
                    "email_id", " text primary key, ",
                    "name", textType,
                    "cc", textType,
                    "mobile", textType,
                    "id", textType,
                    "updated_date", datetimeDefault,
                    "created_date", datetimeDefault,
                    "safe", textType,
                    "dob", " datetime, ",
                    "sed", datetimeDefault,
                    "is_active", integerDefault,
                    "token", textType,
                    "is_sync", integerDefault,
                    "is_active_profile", integerDefault,
                    "folder_pass", " text ",
                    ");"
            );

            /*
             * 'preference' table creating queries
             */
            this.preferenceSchema = BackupManager.concat(
                    "create table if not exists ", "preference",
                    "(",
                    "pre_key", " text primary key, ",
                    "pre_value", " text ",
                    ");"
            );

            /*
             * 'offer' table creating queries
             */
            this.offerSchema = BackupManager.concat(
                    "create table if not exists ", "offer",
                    "(",
                    "id", textType,
                    "code", textType,
                    "discount", integerDefault,
                    "expiry_date", "datetime ",
                    ");"
            );

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created before insertWelcomeNote, which writes to jotter. An exception
            // from any of these statements is caught, and onCreate returns normally.
            try {
                db.execSQL(jotterSchema);
                db.execSQL(userSchema);
                db.execSQL(offerSchema);
                db.execSQL(preferenceSchema);

                // Welcome note creating
                insertWelcomeNote(db);
            } catch (Exception e) {
            }
        }

        /**
         * Sets only file_name, safe and note; the other columns take their defaults, such as theme
         * PRIMARY, is_delete 0 and user_id no-user. The empty safe value lets this note pass the
         * unlocked filter in readAllTables.
         */
        private void insertWelcomeNote(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("file_name", "Welcome");
            values.put("safe", "");


            values.put("note", "<html><body>"
                    + "<p>Hi Majesty,</p>"
                    + "<br>"
                    + "<p>I am your digital notepad with loaded features.</p>"
                    + "<br>"
                    + "<br>"
                    + "<p><b>I will help you in :</b> </p><br>"
                    + "<p>* Keeping your notes handy by providing features of Multi-Sorting</p>"
                    + "<p>* Creating PDF and other formats of your Jotter and to share them to "
                    + "others</p>"
                    + "<p>* Formatting your data to keep it more readable</p>"
                    + "<p>* Keeping your Jotter Locked and Hidden</p>"
                    + "<p>* Many more ways</p>"
                    + "<br>"
                    + "<p>If you have queries, please read FAQs or contact us. We will happy to "
                    + "serve you</p>"
                    + "<br>"
                    + "<p><b>Your Own, </b></p>"
                    + "<p><b>Jotter, </b></p>"
                    + "<p><span style=\"color:#4CAF50;\"><b>Happy Jotting,</b></span></p>"
                    + "<p><span style=\"color:#673AB7;\"><b>Sample Studio</b></span></p>"
                    + "</body></html>");
            db.insert("jotter", null, values);
        }

        /**
         * From version 1, the user table is dropped and rebuilt with the current schema, losing
         * its rows. From version 2, only folder_pass is added. Either way the preference table is
         * then created if it does not exist; e.g. going from 2 to 3 runs the ALTER and then the
         * preference create.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, final int oldVersion, int newVersion) {
            if (oldVersion < 3) {
                if (oldVersion == 1) {
                    db.execSQL("DROP TABLE if exists user;");
                    db.execSQL(userSchema);
                }
                if (oldVersion != 1) {
                    db.execSQL(
                            BackupManager.concat("ALTER TABLE ", "user", " ADD COLUMN ", "folder_pass", " " +
                                    "text;"));
                }
                db.execSQL(preferenceSchema);
            }
        }

        /**
         * This empty override replaces SQLiteOpenHelper's default, which throws on a downgrade;
         * the schema is left as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    /**
     * getWritableDatabase creates or upgrades the database as needed. Returning this allows calls
     * such as new NotesDatabase(ctx).open().readAllTables(ctx).
     */
    public NotesDatabase open() {
        database = helper.getWritableDatabase();
        return this;
    }
}
