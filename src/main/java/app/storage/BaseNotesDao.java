/*
 * Gives the note DAOs one SQLiteOpenHelper, built by the first instance and kept in a static field
 * for all later ones. It wraps delete, insert, update and raw SQL so that each call opens the
 * writable database and closes it once the statement returns. Subclasses reach the database
 * through openDatabase and the current user through session.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.backup.AppSession;
import app.notes.DbDao;
import app.notes.NotesDatabase;

/**
 * @noinspection ALL
 */
abstract class BaseNotesDao extends DbDao {

  private static SQLiteOpenHelper helper;
  AppSession session;

  public BaseNotesDao(Context context) {
    this.session = AppSession.getInstance();
    // Only the first constructor call builds the helper, so the context given to any later
    // instance is not used for it.
    if (helper == null) {
      helper = new NotesDatabase(context).getHelper();
    }
  }

  SQLiteDatabase openDatabase() {
    return helper.getWritableDatabase();
  }

  public int delete(String tbl, String whereClause, String[] args) {
    try (SQLiteDatabase db = openDatabase()) {
      return db.delete(tbl, whereClause, args);
    }
  }

  public long insert(String tbl, ContentValues values) {
    try (SQLiteDatabase db = openDatabase()) {
      return db.insert(tbl, null, values);
    }
  }

  public int update(String tbl, ContentValues values, String whereClause, String[] args) {
    try (SQLiteDatabase db = openDatabase()) {
      return db.update(tbl, values, whereClause, args);
    }
  }

  public void execSql(String sqlQuery) {
    try (SQLiteDatabase db = openDatabase()) {
      db.execSQL(sqlQuery);
    }
  }
}
