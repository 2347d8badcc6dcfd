/*
 * Reads and writes rows of the jotter table for the user in AppSession. It lists notes through
 * filters kept in preferences, saves notes, copies notes and folders, and updates flags in bulk
 * for comma-separated id lists. Every id list passes through toIdList, which places only parsed
 * longs into SQL. Bulk flag changes go through updateLongColumn and updateValues, which stamp
 * updated_date and exclude the row with id -2. New rows and copies are inserted by saveNoteValues,
 * which finds the new id by title and timestamp.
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
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import app.backup.AppSession;
import app.backup.StoragePaths;
import model.FolderRecord;
import app.dravavik.support.BackupManager;

/**
 * @noinspection ALL
 */
public class NotesDao extends BaseNotesDao {

  public NotesDao(Context context) {
    super(context);
  }

  /**
   * Copies the listed items into folder id. Plain notes are inserted first with folder_id set to
   * id. Then each folder is inserted, and the method recurses on that source folder's children
   * with the new folder's id as target. Example: copying folder 5, which holds note 9, into folder
   * 2 inserts a copy of 5 under 2, say with id 12, then calls itself with 12 and [9].
   */
  private void copyItemsRaw(long id, List<String> itemIds) {

    String listIds = toIdList(String.join(",", itemIds));
    // The clause stops at is_folder so that the two queries below can append = 0 to select notes
    // and = 1 to select folders.
    String query = BackupManager.concat("id in (", listIds, ") and is_folder");
    try (
      SQLiteDatabase db = openDatabase();
      Cursor cursor = db.query(
        "jotter",
        null,
        query + " = 0 ",
        null,
        null,
        null,
        null
      )
    ) {
      for (ContentValues cv : readContentValues(cursor, id)) {
        saveNoteValues(cv, cv.getAsString("file_name"));
      }
    }

    // ids is filled in the same row order as folderValues, so index x of both lists refers to the
    // same source folder.
    List<Long> ids = new ArrayList<>();
    List<ContentValues> folderValues;
    try (SQLiteDatabase db = openDatabase()) {
      try (
        Cursor cursor = db.query(
          "jotter",
          null,
          query + " = 1 ",
          null,
          null,
          null,
          null
        )
      ) {
        folderValues = readContentValuesCollectIds(cursor, id, ids);
      }
    }

    int len = folderValues.size();
    for (int x = 0; x < len; x++) {
      ContentValues cv = folderValues.get(x);
      Long newId = saveNoteValues(cv, cv.getAsString("file_name"));
      copyItemsRaw(newId, queryIdsInFolder(ids.get(x)));
    }
  }

  /**
   * Collects as strings the ids of every row of the current user whose folder_id is id, notes and
   * folders alike, whatever their is_delete value.
   */
  @SuppressLint("Range")
  private List<String> queryIdsInFolder(long id) {
    List<String> ids = new ArrayList<>();
    String query =
      " select * from " + "jotter" + " where " + "user_id" + " = ?" + " and " + "folder_id" + " = " + id;
    try (SQLiteDatabase db = openDatabase()) {
      try (Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(AppSession.userId) })) {
        if (cursor.moveToFirst()) {
          do {
            ids.add(cursor.getLong(cursor.getColumnIndex("id")) + "");
          } while (cursor.moveToNext());
        }
      }
    }
    return ids;
  }

  /**
   * Maps each cursor row to a FolderRecord. The note body is read only when includeNote is true,
   * and queryNotes passes false. The finally block closes the cursor even when a column read
   * throws.
   */
  @SuppressLint("Range")
  private ArrayList<FolderRecord> readNotes(Cursor cursor, boolean includeNote) {
    ArrayList<FolderRecord> notes = new ArrayList<>();
    try {
      if (cursor.moveToFirst()) {
        do {
          FolderRecord note = new FolderRecord();
          note.setId(cursor.getLong(cursor.getColumnIndex("id")));
          note.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
          if (includeNote) {
            note.setNote(cursor.getString(cursor.getColumnIndex("note")));
          }
          note.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
          note.setIsDelete(cursor.getInt(cursor.getColumnIndex("is_delete")));
          note.setIsHidden(cursor.getInt(cursor.getColumnIndex("is_hidden")));
          note.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
          note.setTags(cursor.getString(cursor.getColumnIndex("tags")));
          note.setSafe(cursor.getString(cursor.getColumnIndex("safe")));
          note.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updated_date")));
          note.setTop(cursor.getInt(cursor.getColumnIndex("top")));
          note.setTheme(cursor.getString(cursor.getColumnIndex("theme")));
          note.setFolderId(cursor.getInt(cursor.getColumnIndex("folder_id")));
          note.setIsFolder((byte) cursor.getInt(cursor.getColumnIndex("is_folder")));
          note.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
          note.setHistoryOf(cursor.getLong(cursor.getColumnIndex("history_of")));
          notes.add(note);
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return notes;
  }

  /**
   * -1 means no filter. Any other value adds column = value; for example, 1 on is_delete adds
   * is_delete = 1.
   */
  private void addLongCondition(StringJoiner sj, long filterValue, String column) {
    if (filterValue != -1) {
      String value = BackupManager.concat(column, " = ", filterValue);
      sj.add(value);
    }
  }

  private void addStateCondition(
    StringJoiner sj,
    String column,
    String property,
    PreferenceDao dao
  ) {
    // An unset preference reads -1 and adds no condition, while a stored byte such as 0 filters on
    // that value.
    long status = dao.findPreference(property).getByte((byte) -1);
    addLongCondition(sj, status, column);
  }

  /**
   * copyItemsRaw opens and closes its own database handles for each query and insert.
   */
  public void copyNotes(long id, List<String> itemIds) {
    try (SQLiteDatabase db = openDatabase()) {
      copyItemsRaw(id, itemIds);
    }
  }

  /**
   * A null or empty id list changes nothing and returns 0. Otherwise the method returns the number
   * of rows updated.
   */
  public long setDeleted(String ids, int isDelete) {
    if (ids != null && !ids.isEmpty()) {
      return updateLongColumn("is_delete", ids, isDelete);
    } else {
      return 0;
    }
  }

  /**
   * With null ids no where clause is passed, so every row of jotter is deleted for every user. Any
   * exception, such as an id that does not parse, yields 0.
   */
  public long deleteNotes(String ids, int folder) {
    try {
      if (ids == null) {
        return delete("jotter", null, null);
      }
      return delete("jotter", "id in ( " + toIdList(ids) + " )", null);
    } catch (Exception e) {
      return 0;
    }
  }

  @SuppressLint("Range")
  public FolderRecord getNote(long noteId) {
    try {
      try (SQLiteDatabase db = openDatabase()) {
        Cursor cursor = db.query("jotter", null, "id= ?", new String[] { "" + noteId }, null, null, null);
        ArrayList<FolderRecord> notes = readNoteList(cursor);
        if (!notes.isEmpty()) {
          return notes.get(0);
        }
      }
      return new FolderRecord();
    } catch (Exception e) {
      return new FolderRecord();
    }
  }

  @SuppressLint("Range")
  public ArrayList<FolderRecord> listNotes(Context context, byte isDelete, long ofFolderId) {
    return queryNotes(context, isDelete, ofFolderId, null, false, (byte) 0);
  }

  @SuppressLint("Range")
  public ArrayList<FolderRecord> queryNotes(
    Context context,
    byte isDelete,
    long ofFolderId,
    String aQuery,
    boolean matchCase,
    byte searchOption
  ) {
    PreferenceDao dao = new PreferenceDao(context);

    // The select with the user filter is the first element, so every later condition is joined to
    // it with " and ". A value of -1 for isDelete or ofFolderId adds no condition.
    StringJoiner sj = new StringJoiner(" and ");
    List<String> args = new ArrayList<>();
    sj.add(" select * from jotter where user_id = ? ");
    args.add(String.valueOf(AppSession.userId));
    addLongCondition(sj, isDelete, "is_delete");
    addLongCondition(sj, ofFolderId, "folder_id");

    // Unlike the other filters, an unset hidden filter reads 0: only notes that are not hidden.
    addLongCondition(sj, dao.findPreference("edtPsFltHidden").getByte((byte) 0), "is_hidden");
    addStateCondition(sj, "is_folder", "edtPsFltShowFld", dao);
    addStateCondition(sj, "top", "edtPsFltShowFav", dao);
    addStateCondition(sj, "priority", "edtPsFltShowPriority", dao);

    byte locked = dao.findPreference("edtPsFltShowLocked").getByte((byte) -1);
    if (locked != -1) {
      // A locked filter of 0 keeps rows whose safe is the empty string. Any other set value keeps
      // rows whose safe is not empty.
      sj.add("safe" + (locked == 0 ? " = " : " != ") + " '' ");
    }

    if (aQuery != null && !aQuery.isEmpty()) {
      String searchColumn;
      // searchOption 0 searches titles, 1 searches note bodies, and any other value searches tags.
      if (searchOption == 0) {
        searchColumn = "file_name";
      } else if (searchOption == 1) {
        searchColumn = "note";
      } else {
        searchColumn = "tags";
      }
      String key = aQuery;

      // Without matchCase both the key and the column are lowercased, so the key "Abc" matches the
      // title "xABCx".
      if (!matchCase) {
        key = key.toLowerCase();
        searchColumn = BackupManager.concat("lower(", searchColumn, ")");
      }

      // instr returns the 1-based position of the key, or 0 when the key is absent, so SQLite
      // reads any match as true. For example, instr('hello', 'll') is 3. The key is bound as an
      // argument, not spliced into the SQL.
      sj.add(BackupManager.concat(" instr(", searchColumn, ", ?)"));
      args.add(key);
    }

    try (SQLiteDatabase db = openDatabase()) {
      if (matchCase) {
        db.execSQL("PRAGMA case_sensitive_like = 1");
      }
      // readNotes closes the cursor, and list results come back without note bodies.
      return readNotes(db.rawQuery(sj.toString(), args.toArray(new String[0])), false);
    }
  }

  /**
   * Returns 0 if the query throws.
   */
  public long getMaxId() {
    long maxId = 0;
    try {
      try (
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("select max(id) from jotter", null)
      ) {
        if (cursor.moveToFirst()) {
          maxId = cursor.getLong(0);
        }
      }
    } catch (Exception ignored) {}
    return maxId;
  }

  public long setHidden(String ids, int isHidden) {
    if (ids != null && !ids.isEmpty()) {
      return updateLongColumn("is_hidden", ids, isHidden);
    } else {
      return 0;
    }
  }

  /**
   * Moves the listed rows into folder id and returns the updated row count.
   */
  public long setFolderForIds(long id, List<String> ids) {
    String idsString = String.join(",", ids);
    return updateLongColumn("folder_id", idsString, id);
  }

  public void purgeOldTrash(Context context) {
    try {
      PreferenceDao dao = new PreferenceDao(context);

      // Falls back to 90 days when the preference is unset. Example: with 30, a trashed row last
      // updated 30 or more days ago, by local time, is removed. Any error is ignored.
      long maxTrashDays = dao.findPreference("edtPsMaxTimeForTrash").getInt(90);

      // Removes trashed notes whose last update is at least the configured number of days old
      delete(
        "jotter",
        BackupManager.concat(
          "is_delete",
          " = ",
          1,
          " and julianday('now', 'localtime') - julianday(",
          "updated_date",
          ") >= ",
          maxTrashDays
        ),
        null
      );
    } catch (Exception ignored) {}
  }

  /**
   * One update sets is_delete and moves the rows to folder_id -2. Null or empty ids return 0.
   */
  public long trashNotes(String ids, int isDelete) {
    if (ids != null && !ids.isEmpty()) {
      ContentValues values = new ContentValues();
      values.put("is_delete", isDelete);
      values.put("folder_id", (byte) -2);
      return updateValues(values, ids);
    } else {
      return 0;
    }
  }

  /**
   * A positive id updates that row and returns the same id. Otherwise the row is inserted and the
   * id that saveNoteValues finds is returned. updated_date is set to the current time in both
   * cases.
   */
  public long saveNote(FolderRecord note) {
    ContentValues cv = new ContentValues();
    Long id = note.getId();

    Timestamp datetime = new Timestamp(System.currentTimeMillis());
    String nowTime = datetime.toString();
    String title;
    title = note.getFileName();
    // Each newline, backslash, double quote or slash becomes a space, so "a/b" is saved as "a b".
    title = title.replaceAll("([\\n\\\\\"/])", " ");

    cv.put("file_name", title);
    cv.put("note", note.getNote());
    cv.put("is_hidden", note.getIsHidden());
    cv.put("is_delete", note.getIsDelete());
    cv.put("safe", note.getSafe());
    cv.put("priority", note.getPriority());
    cv.put("updated_date", nowTime);
    cv.put("theme", note.getTheme());
    cv.put("created_date", note.getCreatedDate());
    cv.put("tags", note.getTags());
    cv.put("top", note.getTop());
    cv.put("folder_id", note.getFolderId());
    cv.put("is_folder", note.getIsFolder());
    cv.put("user_id", AppSession.userId);
    cv.put("history_of", note.getHistoryOf());
    if (id != null && id > 0L) {
      update("jotter", cv, "id = " + id, null);
    } else {
      id = saveNoteValues(cv, title);
    }
    return id;
  }

  /**
   * A negative top flips each listed row between 0 and 1 and returns 0; that path does not touch
   * updated_date. Any other value sets top for the listed ids and returns the row count.
   */
  public long toggleTop(String ids, int top) {
    if (top < 0) {
      execSql(
        BackupManager.concat(
          "UPDATE jotter SET top = CASE WHEN top = 0 THEN 1 ELSE  0  END  WHERE id in ( ",
          toIdList(ids),
          " ) and id != -2"
        )
      );
    } else if (ids != null && !ids.isEmpty()) {
      return updateLongColumn("top", ids, top);
    }
    return 0;
  }

  public long setPriority(String ids, int priority) {
    if (ids != null && !ids.isEmpty()) {
      return updateLongColumn("priority", ids, priority);
    } else {
      return 0;
    }
  }

  public int updateRows(
    String tbl,
    ContentValues values,
    String sql,
    String... args
  ) {
    return update(tbl, values, sql, args);
  }

  /**
   * Hands rows stored under the user "no-user" to the session user.
   */
  public boolean claimNotesForUser() {
    return reassignUser("no-user", AppSession.userId);
  }

  /**
   * Returns true only when at least one row changed. Returns false when no row matched or an
   * exception occurred.
   */
  public boolean reassignUser(String userFrom, String userTo) {
    try {
      ContentValues values = new ContentValues();
      values.put("user_id", userTo);
      int rowsUpdated = update("jotter", values, "user_id = ?", new String[] { userFrom });
      if (rowsUpdated > 0) {
        return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  public long adjustPriority(String ids, int delta) {
    try (SQLiteDatabase db = openDatabase()) {
      // The shift is clamped to 0..9. Example: priority 7 with delta 5 gives 12, stored as 9;
      // priority 1 with delta -3 gives -2, stored as 0. The method always returns 0.
      String priorityString = delta + " + priority";
      // Clamps the shifted priority to the range 0..9
      db.execSQL(
        BackupManager.concat(
          "UPDATE ",
          "jotter", // table
          " SET ",
          "priority",
          " = CASE WHEN (",
          priorityString,
          ") > 9 THEN 9 WHEN (",
          priorityString,
          ") < 0 THEN 0 ELSE (",
          priorityString,
          ") END ",
          " WHERE ",
          "id",
          " in ( ",
          toIdList(ids), // ids
          " ) and ",
          "id",
          " != ",
          -2
        )
      );
    }
    return 0;
  }

  /**
   * Rewrites the image link prefix in the notes of every user, across the whole table, to the
   * current StoragePaths.tigDir. Any exception is ignored.
   */
  public void rewriteAllFilePaths() {
    try {
      StoragePaths paths = StoragePaths.getInstance();
      try (SQLiteDatabase db = openDatabase()) {
        ArrayList<FolderRecord> listNotes = readNoteList(
          db.query("jotter", null, null, null, null, null, null)
        );
        // All notes are collected before any update. toMap takes no null value, so a row with no
        // note, such as a folder, is left out; it has no image path.
        Map<Long, String> map = listNotes.stream()
          .filter(note -> note.getNote() != null)
          .collect(Collectors.toMap(FolderRecord::getId, FolderRecord::getNote));

        map.forEach((id, note) ->
          rewriteImagePaths(paths, id, note)
        );
      }
    } catch (Exception ignored) {}
  }

  private void rewriteImagePaths(StoragePaths paths, Long id, String note) {
    String updatedText = note.replaceAll(
      "file://" + ".+?" + "_Ig",
      "file://" + paths.tigDir + "/_Ig"
    );

    ContentValues cv = new ContentValues();
    cv.put("note", updatedText);
    updateValues(cv, id.toString());
  }

  private ArrayList<FolderRecord> readNoteList(Cursor cursor) {
    return readNotes(cursor, true);
  }

  @SuppressLint("Range")
  private List<ContentValues> readContentValues(Cursor cursor, long folderId) {
    return readContentValuesCollectIds(cursor, folderId, null);
  }

  /**
   * Copies each row's columns, leaving out id and history_of, into ContentValues ready to insert
   * as a new row. A toFolder above -1 replaces folder_id so that copies land in the target folder;
   * -1 keeps the original folder. When ids is not null, the source ids are appended in row order.
   */
  @SuppressLint("Range")
  private List<ContentValues> readContentValuesCollectIds(
    Cursor aCursor,
    long toFolder,
    List<Long> ids
  ) {
    List<ContentValues> out = new ArrayList<>(aCursor.getCount());

    if (aCursor.moveToFirst()) {
      do {
        ContentValues cv = new ContentValues();

        if (ids != null) {
          long id = aCursor.getLong(aCursor.getColumnIndex("id"));
          ids.add(id);
        }
        cv.put(
          "file_name",
          aCursor.getString(aCursor.getColumnIndex("file_name"))
        );
        cv.put(
          "note",
          aCursor.getString(aCursor.getColumnIndex("note"))
        );
        cv.put(
          "is_hidden",
          aCursor.getInt(aCursor.getColumnIndex("is_hidden"))
        );
        cv.put(
          "is_delete",
          aCursor.getInt(aCursor.getColumnIndex("is_delete"))
        );
        cv.put(
          "safe",
          aCursor.getString(aCursor.getColumnIndex("safe"))
        );
        cv.put(
          "priority",
          aCursor.getInt(aCursor.getColumnIndex("priority"))
        );
        cv.put(
          "updated_date",
          aCursor.getString(aCursor.getColumnIndex("updated_date"))
        );
        cv.put(
          "theme",
          aCursor.getString(aCursor.getColumnIndex("theme"))
        );
        cv.put(
          "created_date",
          aCursor.getString(aCursor.getColumnIndex("created_date"))
        );
        cv.put(
          "tags",
          aCursor.getString(aCursor.getColumnIndex("tags"))
        );
        cv.put("top", aCursor.getInt(aCursor.getColumnIndex("top"))
        );
        if (toFolder > -1) {
          cv.put("folder_id", toFolder);
        } else {
          cv.put(
            "folder_id",
            aCursor.getInt(aCursor.getColumnIndex("folder_id"))
          );
        }
        cv.put(
          "is_folder",
          (byte) aCursor.getInt(aCursor.getColumnIndex("is_folder"))
        );
        cv.put(
          "user_id",
          aCursor.getString(aCursor.getColumnIndex("user_id"))
        );
        out.add(cv);
      } while (aCursor.moveToNext());
    }
    return out;
  }

  /**
   * Inserts the row with a fresh updated_date, then looks up the id by title and that same
   * timestamp, taking the last match. Returns null if no row matched.
   */
  private Long saveNoteValues(ContentValues values, String title) {
    Timestamp datetime = new Timestamp(System.currentTimeMillis());
    String nowTime = datetime.toString();
    values.put("updated_date", nowTime);
    insert("jotter", values);
    try (SQLiteDatabase db = openDatabase()) {
      Cursor cursor = db.query(
        "jotter",
        new String[] { "id" },
        "file_name = ? and updated_date = ?",
        new String[] { String.valueOf(title), nowTime },
        null,
        null,
        null
      );
      Long newId = null;
      if (cursor.moveToLast()) {
        newId = cursor.getLong(0);
      }
      cursor.close();
      return newId;
    }
  }

  /**
   * Every bulk update through this method stamps updated_date and skips the row with id -2, which
   * is passed as a bound argument. Returns the number of rows updated.
   */
  private long updateValues(ContentValues values, String ids) {
    Timestamp datetime = new Timestamp(System.currentTimeMillis());
    String nowTime = datetime.toString();
    values.put("updated_date", nowTime);
    String sql = BackupManager.concat("id", " in ( ", toIdList(ids), " ) and ", "id", " != ? ");
    return update("jotter", values, sql, new String[] { "-2" });
  }

  /**
   * Rebuilds a comma-separated list from parsed longs and drops blank entries. Example: " 3, ,07"
   * becomes "3,7". Both null and "" give "", and an entry that is not a number throws
   * NumberFormatException.
   */
  private static String toIdList(String ids) {
    StringJoiner sj = new StringJoiner(",");
    if (ids == null) {
      return sj.toString();
    }
    for (String part : ids.split(",")) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        sj.add(String.valueOf(Long.parseLong(trimmed)));
      }
    }
    return sj.toString();
  }

  /**
   * Sets a single column to value for the listed ids through updateValues.
   */
  private long updateLongColumn(String column, String ids, long value) {
    ContentValues values = new ContentValues();
    values.put(column, value);
    return updateValues(values, ids);
  }
}
