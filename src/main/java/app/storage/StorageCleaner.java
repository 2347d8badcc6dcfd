/*
 * Implements Clearable by first logging the active user out through UserDao and then calling
 * NotesDao.deleteNotes with null and 0.
 */
package app.storage;

import android.content.Context;

import app.session.Clearable;

public class StorageCleaner implements Clearable {
    private final UserDao userDao;
    private final NotesDao notesDao;

    public StorageCleaner(Context context) {
        userDao = new UserDao(context);
        notesDao = new NotesDao(context);
    }

    @Override
    public void clear() {
        userDao.clearActiveUser();
        notesDao.deleteNotes(null, 0);
    }
}
