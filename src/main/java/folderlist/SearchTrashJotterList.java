/*
 * Built through TrashJotterList.start, so it gets the same listener, selection callback and init
 * order as the plain trash; its endSearch is set before start runs.
 */
package folderlist;

import android.widget.AdapterView;

import base.BaseActivity;

import dialog.FolderDialogHelper;

import model.FolderRecord;

/**
 * The trash while the search box is on; choosing a folder found there ends the search.
 */
public class SearchTrashJotterList extends TrashJotterList {

    private Runnable endSearch;

    public static SearchTrashJotterList create(AdapterView.OnItemLongClickListener longClickListener, BaseActivity activity,
                                               Runnable endSearch, Runnable startSelection, FolderDialogHelper listener) {
        SearchTrashJotterList list = new SearchTrashJotterList();
        list.endSearch = endSearch;
        return start(list, longClickListener, activity, startSelection, listener);
    }

    @Override
    void openItem(FolderRecord item) {
        // Only ends the search; as in the plain trash, the chosen folder is not opened.
        endSearch.run();
    }
}
