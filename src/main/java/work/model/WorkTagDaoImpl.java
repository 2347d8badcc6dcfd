package work.model;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

public final class WorkTagDaoImpl implements WorkTagDao {
    private final RoomDatabase __db;
    private final u0.a_2<WorkTag> __insertionAdapterOfWorkTag;

    public WorkTagDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkTag = new u0.a_2<WorkTag>(__db) {
            @Override
            public String d() {
                // INSERT OR IGNORE makes SQLite skip a row that would break a constraint instead
                // of failing, so adding a tag twice is harmless.
                return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void g(x0.f_2 statement, WorkTag entity) {
                // Index 1 binds `tag` and index 2 binds `work_spec_id`, matching the column order
                // above; a null field is bound as SQL NULL.
                if (entity.tag == null) {
                    statement.w(1);
                } else {
                    statement.l(1, entity.tag);
                }
                if (entity.workSpecId == null) {
                    statement.w(2);
                } else {
                    statement.l(2, entity.workSpecId);
                }
            }
        };
    }

    @Override
    public void insert(WorkTag workTag) {
        __db.b();
        __db.c();
        try {
            __insertionAdapterOfWorkTag.h(workTag);
            __db.t();
        } finally {
            // Runs in finally, so it is reached even when the insert or the call before it throws.
            __db.g();
        }
    }
    @Override
    public List<String> getTagsForWorkSpecId(String id) {
        // DISTINCT returns a tag once even if it is stored several times for the id.
        final String sql = "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?";
        final u0.c_2 statement = u0.c_2.f(sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and `work_spec_id=NULL` never matches in SQL, so the result is an
        // empty list.
        if (id == null) {
            statement.w(_argIndex);
        } else {
            statement.l(_argIndex, id);
        }
        __db.b();
        final Cursor cursor = w0.c_2.b(__db, statement, false, null);
        try {
            final List<String> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final String item;
                item = cursor.getString(0);
                result.add(item);
            }
            return result;
        } finally {
            // Both cleanup calls run even if reading the cursor throws.
            cursor.close();
            statement.r();
        }
    }
}
