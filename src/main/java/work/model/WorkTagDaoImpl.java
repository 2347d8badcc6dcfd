/*
 * Implements WorkTagDao on a Room database: it stores tag rows for a work spec and reads back the
 * distinct tags of one work spec. Both calls refuse to run inside a suspending transaction. insert
 * wraps its write in its own transaction, and the query releases its pooled statement after
 * closing the cursor.
 */
package work.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.model.WorkTag;

import java.util.ArrayList;
import java.util.List;

public final class WorkTagDaoImpl implements WorkTagDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<WorkTag> __insertionAdapterOfWorkTag;

    public WorkTagDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkTag = new EntityInsertionAdapter<WorkTag>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE skips a row that breaks a table constraint instead of throwing.
                return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, WorkTag entity) {
                // A null field binds as SQL NULL; indexes 1 and 2 follow the column order in the
                // query above.
                if (entity.tag == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.tag);
                }
                if (entity.workSpecId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.workSpecId);
                }
            }
        };
    }

    @Override
    public void insert(WorkTag workTag) {
        __db.assertNotSuspendingTransaction();
        // endTransaction runs in finally; if insert throws before setTransactionSuccessful, the
        // write rolls back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfWorkTag.insert(workTag);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
    @Override
    public List<String> getTagsForWorkSpecId(String id) {
        final String sql = "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?";
        // acquire takes a pooled statement with one argument slot, which must be released, as the
        // finally block below does.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        int _argIndex = 1;
        if (id == null) {
            statement.bindNull(_argIndex);
        } else {
            statement.bindString(_argIndex, id);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(__db, statement, false, null);
        try {
            // With no matching rows this returns an empty list, not null.
            final List<String> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
