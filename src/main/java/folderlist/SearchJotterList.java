/*
 * create sets the end-search callback and the listener before init, in the same order
 * TrashJotterList.start uses. load clears the empty-list text, so a search with no hits shows a
 * blank list. Entering a folder first runs the normal enterItem and only then ends the search.
 */
package folderlist;

import android.widget.AdapterView;

import base.BaseActivity;

import dialog.FolderDialogHelper;

import model.FolderRecord;

/**
 * The main list while the search box is on. It shares the open folder and its path with
 * MainJotterList; opening a folder found by the search ends the search in that folder.
 */
public class SearchJotterList extends MainJotterList {

    private Runnable endSearch;

    public static SearchJotterList create(AdapterView.OnItemLongClickListener longClickListener, BaseActivity activity,
                                          Runnable endSearch, FolderDialogHelper listener) {
        SearchJotterList list = new SearchJotterList();
        list.endSearch = endSearch;
        list.setListener(listener);
        list.init(longClickListener, activity);
        return list;
    }

    @Override
    public void load() {
        super.load();
        getEmptyView().setText("");
    }

    @Override
    void enterItem(FolderRecord item) {
        super.enterItem(item);
        // After super.enterItem, so the found folder is already open when the search closes.
        endSearch.run();
    }
}
