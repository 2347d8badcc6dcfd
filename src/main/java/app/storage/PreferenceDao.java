/*
 * Reads and writes key/value rows of the "preference" table through the BaseNotesDao helpers.
 * findPreference looks up one row by pre_key, and savePreference performs an upsert.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.entity.PreferenceEntry;

public class PreferenceDao extends BaseNotesDao {

    public PreferenceDao(Context context) {
        super(context);
    }

    @SuppressLint("Range")
    public PreferenceEntry findPreference(String key){
        // Returned even when no row matches, with key and value left at the entry's defaults.
        PreferenceEntry preferenceEntry = new PreferenceEntry();
        // try-with-resources closes the cursor and then the database, on both the normal path and
        // the exception path.
        try (SQLiteDatabase database=this.openDatabase()){
            try(Cursor cursor=database.query("preference",null,"pre_key = ? ",new String[]{key},null,null,null)){
                if(cursor.moveToFirst()){
                    preferenceEntry.setKey(cursor.getString(cursor.getColumnIndex("pre_key")));
                    preferenceEntry.setValue(cursor.getString(cursor.getColumnIndex("pre_value")));
                }
            }

        }
        return preferenceEntry;
    }
    public void savePreference(PreferenceEntry preferenceEntry){
        ContentValues contentValues=new ContentValues();
        contentValues.put("pre_key",preferenceEntry.getKey());
        contentValues.put("pre_value",preferenceEntry.getValue());
        int update = this.update("preference", contentValues, "pre_key = ?", new String[]{preferenceEntry.getKey()});
        // Zero updated rows means no row had this key, so the entry is inserted instead.
        if(update==0){
            this.insert("preference",contentValues);
        }
    }



}
