/*
 * Keeps one folder id, set at construction and replaced each time onFolderChanged is called.
 */
package dialog;

import android.app.Activity;

import model.FolderRecord;

/**
 * Follows the folder a screen works in: the parent of the folder record being made, or the folder
 * the main list shows, which the list controller reports each time it opens another one.
 */
public class FolderDialogHelper {
    private long folderId;

    public FolderDialogHelper(Activity activity, FolderRecord folder, Long folderId) {
        // An explicit id wins, then the record's parent folder, then 0; e.g. (null record, 7)
        // gives 7 and (record in folder 3, null) gives 3.
        this.folderId = folderId != null ? folderId : folder != null ? folder.getFolderId() : 0L;
    }

    public void onFolderChanged(long folderId) {
        this.folderId = folderId;
    }
}
