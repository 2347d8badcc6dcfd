/*
 * The factory and start set the selection callback and listener before init, and search subclasses
 * reuse start. Every load fills the list, sets the empty text and then switches selection mode on.
 * The list always reports folder -2 and list type 1 and ignores any new folder id, while the
 * navigation position and root flag live in static fields shared by all trash lists.
 */
package folderlist;

import android.widget.AdapterView;

import java.util.LinkedHashMap;

import adapter.CheckableTextAdapter;

import base.BaseActivity;

import dialog.FolderDialogHelper;

import model.FolderRecord;

/**
 * The trash: every deleted Jotter and folder in one list, which opens in selection mode so rows
 * can be restored or deleted for good. Deleting moves rows to folder -2, the trash's own id.
 */
public class TrashJotterList extends JotterListController {

    /**
     * Static, so the position outlasts this instance and is shared with SearchTrashJotterList; -1
     * until a position is set.
     */
    private static int navPosition = -1;
    private static boolean rootLevel;
    /**
     * Per instance, unlike the two static fields above.
     */
    private final LinkedHashMap<Long, String> folderPath = new LinkedHashMap<>();
    Runnable startSelection;

    public static TrashJotterList create(AdapterView.OnItemLongClickListener longClickListener, BaseActivity activity,
                                         Runnable startSelection, FolderDialogHelper listener) {
        return start(new TrashJotterList(), longClickListener, activity, startSelection, listener);
    }

    static <T extends TrashJotterList> T start(T list, AdapterView.OnItemLongClickListener longClickListener,
                                               BaseActivity activity, Runnable startSelection, FolderDialogHelper listener) {
        // Must be set before load runs, since load calls it without a null check.
        list.startSelection = startSelection;
        list.setListener(listener);
        list.init(longClickListener, activity);
        return list;
    }

    @Override
    void load() {
        super.load();
        getEmptyView().setText("Deleted Jotters and folders are kept here");
        // Run on every load, so the trash always reopens in selection mode.
        startSelection.run();
    }

    /** A deleted folder is restored or deleted whole; it does not open. */
    @Override
    void openItem(FolderRecord item) {
    }

    @Override
    public CheckableTextAdapter createAdapter() {
        return CheckableTextAdapter.obtain(getActivity(), (byte) 1, -1L);
    }

    @Override
    public byte getListType() {
        // 1 is the is_delete value that JotFolder.getParentRow passes on while the trash is
        // searched.
        return 1;
    }

    @Override
    public boolean isRootLevel() {
        return rootLevel;
    }

    @Override
    public LinkedHashMap<Long, String> getFolderPath() {
        return folderPath;
    }

    @Override
    public int getNavPosition() {
        return navPosition;
    }

    @Override
    public long getCurrentFolderId() {
        // Fixed at the trash's id, so whatever setCurrentFolderId receives never changes it.
        return -2L;
    }

    @Override
    public void setCurrentFolderId(long folderId) {
    }

    @Override
    public void setNavPosition(int position) {
        navPosition = position;
    }

    @Override
    public void setRootLevel(boolean rootLevel) {
        TrashJotterList.rootLevel = rootLevel;
    }
}
