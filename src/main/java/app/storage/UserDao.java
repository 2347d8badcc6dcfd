/*
 * Data access for the "user" table, also serving as the SessionSource. Single-column reads look up
 * the row whose email_id equals AppSession.userId and return null on a miss or on any exception.
 * Updates built from SQL text stamp updated_date, and clearActiveUser resets AppSession.userId to
 * "no-user". saveUser inserts a row and falls back to an update by email.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.backup.AppSession;
import model.AccountInfo;
import app.session.SessionInfo;
import app.session.SessionSource;
import app.dravavik.support.BackupManager;

public class UserDao extends BaseNotesDao implements SessionSource {
    public UserDao(Context context) {
        super(context);
    }

    public String getFolderPass() {
        return queryUserColumn("folder_pass");
    }

    /**
     * The column name is concatenated into the SQL while the email is bound as the only argument,
     * so callers pass fixed column names. Only the first column of the first row is returned.
     */
    private String queryUserColumn(String column) {
        String sql = BackupManager.concat("select ", column, " from ", "user", " where ", "email_id", " = ? ");
        try {
            try (SQLiteDatabase database = this.openDatabase();
                 Cursor cursor = database.rawQuery(sql, new String[]{AppSession.userId})) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getUserSafe() {
        return queryUserColumn("safe");
    }

    public String getUserName() {
        return queryUserColumn("name");
    }

    public String getActiveEmail() {
        // The condition text goes into the SQL as is, with nothing bound.
        String email = queryUserField("email_id", "is_active_profile = 1");
        if (email == null) {
            // Throws NullPointerException when AppSession.getInstance() returns null, before the
            // "no-user" fallback is assigned.
            Objects.requireNonNull(AppSession.getInstance());
            email = "no-user";
        }
        return email;
    }

    private String queryUserField(String field, String condition) {
        String sql = BackupManager.concat("select ", field, " from user where ", condition);
        try {
            try (SQLiteDatabase database = this.openDatabase();
                 Cursor cursor = database.rawQuery(sql, null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("Range")
    private List<AccountInfo> queryUsers(String email, byte activeFlag) {
        List<AccountInfo> records = new ArrayList<>();
        // a flag of -1 selects every profile whose flag is not -1
        String operator = activeFlag != -1 ? " = " : " != ";
        String where = "is_active_profile" + operator + activeFlag;
        String userFilter = email == null ? " is not null " : " in (?) ";
        String whereClause = "email_id" + userFilter + " and " + where;
        String[] args = email == null ? null : new String[]{email};

        try (SQLiteDatabase database = this.openDatabase();
             Cursor cursor = database.query("user", null, whereClause, args, null, null, null)) {
            // Every matching row becomes one AccountInfo, and no match yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    AccountInfo record = new AccountInfo();
                    record.setId(cursor.getString(cursor.getColumnIndex("id")));
                    record.setCc(cursor.getString(cursor.getColumnIndex("cc")));
                    record.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                    record.setName(cursor.getString(cursor.getColumnIndex("name")));
                    record.setEmailId(cursor.getString(cursor.getColumnIndex("email_id")));
                    record.setSafe(cursor.getString(cursor.getColumnIndex("safe")));
                    record.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    record.setActive((byte) cursor.getInt(cursor.getColumnIndex("is_active")));
                    record.setSync((byte) cursor.getInt(cursor.getColumnIndex("is_sync")));
                    record.setActiveProfile((byte) cursor.getInt(cursor.getColumnIndex("is_active_profile")));
                    // Any exception while reading dob leaves it unset, and the row is still added.
                    try {
                        record.setDob(cursor.getString(cursor.getColumnIndex("dob")));
                    } catch (Exception ignored) {
                    }
                    record.setSed(cursor.getString(cursor.getColumnIndex("sed")));
                    record.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
                    record.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updated_date")));
                    record.setFolderPass(cursor.getString(cursor.getColumnIndex("folder_pass")));
                    records.add(record);
                } while (cursor.moveToNext());
            }
        }
        return records;
    }

    /**
     * assignments is a raw SQL fragment placed before the appended updated_date, which is written
     * as the Timestamp's text form. Any exception from execSql yields false.
     */
    private boolean updateUserField(String assignments, String email) {
        // quotes are doubled so the value stays inside its SQL string literal
        String sql = BackupManager.concat("update user set ", assignments,
                ", updated_date = '", new Timestamp(System.currentTimeMillis()),
                "' where email_id", " = '", email == null ? null : email.replace("'", "''"), "'");
        try {
            execSql(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void updateFolderPass(String password) {
        // is_sync is reset to 0 in the same statement, and the boolean result of the update is
        // discarded.
        updateUserField(BackupManager.concat("folder_pass", " =  '", password == null ? null : password.replace("'", "''"), "', is_sync = 0 "), AppSession.userId);
    }

    public AccountInfo getUserByFlag(byte flag) {
        try {
            // An empty result makes get(0) throw, and the catch turns that into null, as it does
            // for a failed query.
            return queryUsers(null, flag).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean updateSafe(String email, String encryptedSafe) {
        ContentValues safeValue = new ContentValues();
        safeValue.put("safe", encryptedSafe);
        // True only when at least one row with this email was updated.
        int count = this.update("user", safeValue, "email_id= ?", new String[]{email});
        return count > 0;
    }

    public void clearActiveUser() {
        // Runs before userId is reset because updateUserField targets AppSession.userId, and
        // reversing the order would update the "no-user" row instead.
        updateUserField(BackupManager.concat("token", " = '', ", "is_active_profile", " = ", 0), AppSession.userId);
        Objects.requireNonNull(AppSession.getInstance());
        AppSession.userId = "no-user";
    }

    @Override
    public SessionInfo getCurrentUser() {
        // The current user is the first row whose is_active_profile is 1.
        return getUserByFlag((byte) 1);
    }

    public void markForSync(String email) {
        ContentValues syncValue = new ContentValues();
        syncValue.put("is_sync", (byte) 3);
        // The count of updated rows is ignored, so an unknown email changes nothing and reports
        // nothing.
        this.update("user", syncValue, "email_id= ?", new String[]{email});
    }

    public String saveUser(AccountInfo record) {
        ContentValues userValues = new ContentValues();
        userValues.put("id", record.getId());
        userValues.put("name", record.getName());
        userValues.put("cc", record.getCc());
        userValues.put("mobile", record.getMobile());
        userValues.put("email_id", record.getEmailId());
        userValues.put("safe", record.getSafe());
        // dob and sed are added only when non-null, so the update fallback keeps their stored
        // values rather than writing null.
        if (record.getDob() != null) {
            userValues.put("dob", record.getDob());
        }
        if (record.getSed() != null) {
            userValues.put("sed", record.getSed());
        }
        userValues.put("updated_date", record.getUpdatedDate());
        userValues.put("created_date", record.getCreatedDate());
        // is_sync and is_active are always forced to 0 and 1, whatever the record holds.
        userValues.put("is_sync", (byte) 0);
        userValues.put("is_active", (byte) 1);
        userValues.put("is_active_profile", record.getActiveProfile());
        userValues.put("token", record.getToken());
        userValues.put("folder_pass", record.getFolderPass());

        long insertId = this.insert("user", userValues);
        // insert returns -1 when the row could not be added, for example on a constraint conflict,
        // and the same values are then written over the row that has this email.
        if (insertId == -1) {
            this.update("user", userValues, "email_id= ?", new String[]{record.getEmailId()});
        }
        // The email is returned whether the insert, the update or neither took effect.
        return record.getEmailId();
    }

}
