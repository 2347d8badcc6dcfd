/*
 * Supplies the main list's folder state and adapter to JotterListController. The current folder,
 * path, position and root flag live in static fields, so every instance, including each new one
 * made by create, shares them. create sets the listener and then calls init, which loads the list.
 * At the root, createAdapter puts an in-memory restore folder ahead of the stored records.
 */
package folderlist;

import android.view.View;
import android.widget.AdapterView;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

import app.dravavik.jotter.R;

import app.backup.AppSession;

import model.FolderRecord;

import base.BaseActivity;

import dialog.FolderDialogHelper;

import adapter.CheckableTextAdapter;

public class MainJotterList extends JotterListController {

    private static int navPosition = -1;
    /**
     * Static, so the path outlives any single instance and is what load rebuilds the nav bar from.
     */
    private static LinkedHashMap<Long, String> FOLDER_PATH = null;
    private static long FOLDER_ID = 0;
    private static boolean ROOT_LEVEL = false;

    public static MainJotterList create(AdapterView.OnItemLongClickListener longClickListener, BaseActivity activity, FolderDialogHelper listener) {
        MainJotterList fragment = new MainJotterList();
        fragment.setListener(listener);
        // setListener comes first because init loads the screen at once.
        fragment.init(longClickListener, activity);
        return fragment;
    }


    @Override
    public byte getListType() {
        return 0;
    }

    @Override
    public LinkedHashMap<Long, String> getFolderPath() {
        // Made lazily; after setFolderPath(null) the next call starts a new empty map.
        if (FOLDER_PATH == null)
            FOLDER_PATH = new LinkedHashMap<>();
        return FOLDER_PATH;
    }

    @Override
    public int getNavPosition() {
        return navPosition;
    }

    @Override
    public CheckableTextAdapter createAdapter() {
        CheckableTextAdapter adapter = CheckableTextAdapter.obtain(getActivity(), (byte) 0, FOLDER_ID);
        // The restore folder exists only at the root and only in memory, with id -2, which
        // onItemClick does not look up in the DAO. Its safe text is non-empty, so openItem treats
        // it like a protected folder and asks for the folder password.
        if (FOLDER_ID == 0L) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            FolderRecord safeFolder = FolderRecord.builder()
                    .id(-2L)
                    .fileName("A Restoring Folder-SP")
                    .userId(AppSession.userId)
                    .isFolder((byte) 1)
                    .createdDate(timestamp)
                    .safe("This is a special folder. It will be used for restoring deleted Jotters/Folders. This Folder is immutable")
                    .updatedDate(timestamp)
                    .build();
            adapter.getItems().add(0, safeFolder);
        }
        return adapter;
    }

    @Override
    public void load() {
        try {
            // Runs the base load first, then sets the empty message and shows the extra buttons
            // that the base hid; failures are swallowed.
            super.load();
            getEmptyView().setText("Tap on \u2018+\u2019 button at right-bottom\ncorner of the screen to\nAdd jotter");
            getActivity().findViewById(R.id.liExtraButtonsMain).setVisibility(View.VISIBLE);
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean isRootLevel() {
        return ROOT_LEVEL;
    }

    @Override
    public long getCurrentFolderId() {
        return FOLDER_ID;
    }

    public void setFolderPath(LinkedHashMap<Long, String> folderPath) {
        MainJotterList.FOLDER_PATH = folderPath;
    }

    @Override
    public void setNavPosition(int position) {
        navPosition = position;
    }

    @Override
    public void setCurrentFolderId(long folderId) {
        FOLDER_ID = folderId;
    }

    @Override
    public void setRootLevel(boolean rootLevel) {
        ROOT_LEVEL = rootLevel;
    }

}
