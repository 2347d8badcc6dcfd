/*
 * Drives a folder-and-note list screen. init stores the activity, opens a NotesDao and loads,
 * which rebuilds the folder navigation bar from the saved path and fills the ListView through an
 * adapter the subclass builds. Subclasses hold the current folder, path, position and root flag.
 * Opening a folder runs popNavTo, refreshFolder and then the listener's onFolderChanged. Entering
 * a protected folder goes first through the password prompt, whose result comes back in
 * onActivityResult. Selection actions such as copy or move, share, delete, priority and top
 * changes read the checked records from the adapter and hand their IDs to callbacks or the DAO.
 */
package folderlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import app.storage.NotesDao;

import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import com.rafakob.drawme.DrawMeTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import base.BaseActivity;

import dialog.FolderDialogHelper;

import exception.JotterException;

import adapter.CheckableTextAdapter;

import app.dravavik.support.EventTracker;
import app.dravavik.support.Messages;

import model.FolderRecord;

import toast.ToastUtil;

public abstract class JotterListController {
    /**
     * Request codes that let onActivityResult tell a returning folder-password prompt (501) from
     * an export-password prompt (502).
     */
    private final int passwordRequestCode = 501, exportRequestCode = 502;
    private AdapterView.OnItemLongClickListener longClickListener;
    /**
     * Static, so one flag is shared by every controller; openItem skips the password prompt while
     * it is true, and opening a note or entering a folder clears it.
     */
    public static boolean passwordPending;

    NotesDao dataHelper;
    private ListView listView;
    private TextView emptyView;
    private CheckableTextAdapter adapter;
    /**
     * Request code sent with the note viewer intent in onItemClick.
     */
    int getDetailRequestCode() {
        return 102;
    }
    private BaseActivity activity;
    private FolderDialogHelper listener;

    public AdapterView.OnItemLongClickListener getLongClickListener() {
        return longClickListener;
    }

    void initViews() {
        this.setListView(getActivity().findViewById(R.id.viewListMain));
        this.setEmptyView(getActivity().findViewById(R.id.txtMsgMain));

        View v = getActivity().findViewById(R.id.btnJtrFolder0);
        // Tagged 0L, the tag at which popNavTo stops removing views.
        v.setTag(0L);
        getActivity().findViewById(R.id.folderSeparator0).setTag(0L);

        getListView().setOnItemClickListener(this::onItemClick);
        getListView().setOnItemLongClickListener(getLongClickListener());

        // The extra buttons start hidden here; MainJotterList.load shows them again.
        getActivity().findViewById(R.id.liExtraButtonsMain).setVisibility(View.GONE);
    }

    public TextView getEmptyView() {
        return emptyView;
    }

    public ListView getListView() {
        return listView;
    }

    // opens the parent of the current folder, or the root when there is none
    public void navigateUp() {
        // Path keys keep insertion order, so the second-to-last key is the parent: path {5=A, 9=B}
        // has size 2, so the key at index 0, folder 5, opens.
        openFolder(getFolderPath().size() == 1 ? 0L : getFolderPath().keySet().toArray(new Long[0])[getFolderPath().size() - 2]);
    }

    void load() {
        try {
            initViews();

            // With fromPath false, the nav views after the root are stripped without touching the
            // saved path, so the forEach below can rebuild the bar from that path. Any exception
            // while loading is swallowed, which can leave the screen partly set up.
            popNavTo(0L, false);
            refreshFolder(getCurrentFolderId());

            getFolderPath().forEach(this::addFolderNavButton);
        } catch (Exception ignore) {
        }
    }

    public abstract byte getListType();

    public abstract boolean isRootLevel();

    public abstract LinkedHashMap<Long, String> getFolderPath();

    public abstract int getNavPosition();

    public abstract long getCurrentFolderId();

    boolean isPasteMode() {
        return false;
    }

    public void refresh() {
        refreshFolder(getCurrentFolderId());
    }

    public void refreshFolder(long folderId) {
        this.setCurrentFolderId(folderId);

        // A fresh adapter from the subclass replaces the old one on every refresh, rather than the
        // old one being updated.
        this.setAdapter(createAdapter());
        getListView().setAdapter(getAdapter());

        // The empty message shows while the root holds no more than its restore folder and the
        // welcome note, and while any other list is empty.
        getEmptyView().setVisibility(getAdapter().getItems().size() > (folderId == 0L ? 2 : 0) ? View.GONE : View.VISIBLE);
    }

    public void enableMultiSelect() {
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // checkBoxVisibility is static, so it changes every CheckableTextAdapter, not just this
        // list's.
        CheckableTextAdapter.checkBoxVisibility = View.VISIBLE;
        getAdapter().notifyDataSetChanged();
    }

    public void disableMultiSelect() {
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        CheckableTextAdapter.checkBoxVisibility = View.GONE;
        // refreshFolder rebuilds the adapter, so the list redraws with the checkboxes hidden.
        refreshFolder(getCurrentFolderId());
        getAdapter().notifyDataSetChanged();
    }

    public abstract CheckableTextAdapter createAdapter();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled prompt, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == passwordRequestCode) {
                ArrayList<HashMap<Byte, Serializable>> dataList = (ArrayList<HashMap<Byte, Serializable>>) data.getSerializableExtra("SAFE");
                // The folder is read from key 10 of the first map, the same key openItem uses when
                // it stores the folder for the prompt.
                enterItem((FolderRecord) dataList.get(0).get((byte) 10));
            } else if (requestCode == exportRequestCode) {
                shareOrExport();
            }
        }
    }

    public void openFolder(long folderId) {
        navigateTo(folderId, true);  // this one updates path
    }

    public void navigateTo(long folderId, boolean fromPath) {
        // Drops the nav views past the target, and with fromPath true their path entries too, then
        // reloads the list and reports the new folder.
        popNavTo(folderId, fromPath);
        refreshFolder(folderId);
        listener.onFolderChanged(folderId);
    }

    public interface SerializableBiFunction<T, U, R> extends Serializable {
        R apply(T t, U u);
    }

    public NotesDao getDataHelper() {
        return dataHelper;
    }

    void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        setNavPosition(position);
        FolderRecord item = getAdapter().getItemAt(position);

        // Id -2 is the restore folder that MainJotterList builds in memory, so it is not looked up
        // in the DAO; every other row is reloaded from it.
        if (item.getId() != -2)
            item = getDataHelper().getNote(item.getId());

        setRootLevel(item.isSelected());

        // isFolder 0 marks a note, which opens in the viewer; any other value is handled as a
        // folder.
        if (item.getIsFolder() == 0) {
            passwordPending = false;
            new EventTracker();
            Intent intent = new Intent("app.dravavik.jotter.NotesViewer").putExtra("notesVO", item);
            activity.startActivityForResult(intent, getDetailRequestCode());
        } else {
            openItem(item);
        }
    }

    public CheckableTextAdapter getAdapter() {
        return adapter;
    }

    public abstract void setCurrentFolderId(long folderId);

    public void setAdapter(CheckableTextAdapter checkableTextAdapter) {
        this.adapter = checkableTextAdapter;
    }

    public void prepareCopyOrMove(boolean forCopy, SerializableBiFunction<ArrayList<String>, Boolean, Void> togglePasteStateOfUI) {
        List<FolderRecord> detailItems = getAdapter().getItemsOrFiltered(isPasteMode());

        ArrayList<String> selectedNotesIds = new ArrayList<>();
        for (FolderRecord note : detailItems) {
            if (note.isSelected())
                selectedNotesIds.add(note.getId().toString());
        }

        (selectedNotesIds.isEmpty() ?
                ToastUtil.error(getActivity(), "Please select some Jotters or Folders to " + (forCopy ? "copy" : "move"))
                : ToastUtil.info(getActivity(), "Now, please go to the folder where you want to paste")).show();
        // The callback runs even when nothing is selected and then receives an empty list; the
        // error toast is the only sign of that case.
        togglePasteStateOfUI.apply(selectedNotesIds, forCopy);
    }

    public FolderDialogHelper getListener() {
        return listener;
    }

    public abstract void setNavPosition(int navPosition);

    public abstract void setRootLevel(boolean rootLevel);


    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public JotterListController() {
    }

    public void shareSelected() {
        // Selected, unlocked records that carry a password need it confirmed first; the prompt
        // returns with exportRequestCode and onActivityResult then calls shareOrExport. With no
        // such records, export starts at once.
        ArrayList<HashMap<Byte, Serializable>> array = collectExportItems();
        if (array.size() > 0)
            activity.passwordPrompt.askAll(exportRequestCode, array);
        else {
            shareOrExport();
        }
    }

    public void showConfirmDialog(byte mode, String message, int value, SerializableBiFunction<String, Integer, Long> updateNotes) {
        new Messages();
        // Nope only dismisses; Sure runs onConfirmAction with the same mode, value and callback.
        new AlertDialog.Builder(activity).setNegativeButton("Nope", JotterListController::dismissDialog).setPositiveButton("Sure", (dialog, which) -> onConfirmAction(mode, value, updateNotes, dialog, which)).setTitle("Would you like to " + message + " selected Jotter(s)?").create().show();
    }

    public void addFolderNavButton(long value, String label) {
        LinearLayout linearLayout = getActivity().findViewById(R.id.liViewFolderNavBar);

        // Each folder gets two views, a button and a separator arrow, both tagged with its id,
        // which popNavTo relies on when trimming the bar.
        TextView navView = new DrawMeTextView(new ContextThemeWrapper(getActivity(), R.style.FolderNavButton));
        navView.setTag(value);
        navView.setText(label);
        navView.setOnClickListener(v -> onNavButtonClick(v));
        linearLayout.addView(navView);

        navView = new TextView(new ContextThemeWrapper(getActivity(), R.style.FolderSeparatorArrow));
        navView.setTag(value);
        linearLayout.addView(navView);
    }

    private void onNavButtonClick(View view) {
        Long folderId = (Long) view.getTag();
        openFolder(folderId);
    }

    public void pasteItems(ArrayList<String> pasteNotes, boolean forCopy) {
        // The path holds the open folder and those above it. A folder pasted there would take in
        // its own copies without end when copied, and hang below itself, out of reach, when moved.
        if (pasteNotes.stream().anyMatch(id -> getFolderPath().containsKey(Long.valueOf(id)))) {
            throw new JotterException("A folder can't be pasted into itself or into a folder inside it");
        }
        // Both branches target the open folder, and the refresh afterwards shows the pasted items.
        if (forCopy) {
            dataHelper.copyNotes(getCurrentFolderId(), pasteNotes);
        } else {
            dataHelper.setFolderForIds(getCurrentFolderId(), pasteNotes);
        }
        refresh();
    }

    /*
     * start methods for nav history  of folders
     * */
    public void popNavTo(long folderId, boolean fromPath) {
        LinearLayout navBar = getActivity().findViewById(R.id.liViewFolderNavBar);

        // Walks from the last child back: with children tagged [..., 5, 5, 9, 9] and target 5, it
        // removes both views of 9 and stops at the arrow of 5. Each folder's path entry is removed
        // twice, once per view, and the second removal does nothing.
        for (int i = navBar.getChildCount() - 1; i >= 0; i--) {
            View node = navBar.getChildAt(i);
            Long nodeTag = (Long) node.getTag();
            // Stops at the first view tagged with the target or with 0L, so the target's views and
            // all views before them stay.
            if (nodeTag == folderId || nodeTag == 0L)
                break;
            else {
                if (fromPath)
                    getFolderPath().remove(nodeTag);  // updating path if needed
                navBar.removeView(node);
            }
        }
    }
    /*
     * end methods for nav history  of folders
     * */

    public String removeSelected(boolean searchMode) {
        StringJoiner detailsNoteIds = new StringJoiner(",");
        CheckableTextAdapter adapter = getAdapter();

        // searchMode picks which list is scanned; in search mode each hit is also taken out of the
        // filtered list.
        List<FolderRecord> detailItems = adapter.getItemsOrFiltered(searchMode);

        for (int i = 0; i < detailItems.size(); i++) {
            FolderRecord item = detailItems.get(i);
            if (item.isSelected()) {
                detailsNoteIds.add("" + item.getId());

                adapter.getItems().remove(item);
                if (searchMode)
                    try {
                        adapter.getFilteredItems().remove(item);
                    } catch (Exception ignore) {
                    }
                // When detailItems is the list being shrunk, --i re-reads the slot that the next
                // record shifted into.
                --i;
            }
        }
        adapter.notifyDataSetChanged();
        // Returns the removed IDs joined by commas, such as "4,7", or an empty string when nothing
        // is selected.
        return detailsNoteIds.toString();
    }

    protected ArrayList<HashMap<Byte, Serializable>> collectExportItems() {
        List<FolderRecord> filteredItems = getAdapter().getItemsOrFiltered(isPasteMode());

        // Keeps records that are selected, have a non-empty safe value and are not locked; one
        // prompt map is built per record.
        List<FolderRecord> exportItems = filteredItems.stream().filter(((Predicate<FolderRecord>) FolderRecord::isSelected).and(JotterListController::hasPassword).and(JotterListController::isUnlocked)).collect(Collectors.toList());

        ArrayList<HashMap<Byte, Serializable>> array = new ArrayList<>(exportItems.size());
        exportItems.forEach(note -> addToExportList(array, note));
        return array;
    }

    private static boolean hasPassword(FolderRecord noteForId) {
        return !noteForId.getSafe().isEmpty();
    }

    private static boolean isUnlocked(FolderRecord noteForId) {
        return !noteForId.isLocked();
    }

    private static void addToExportList(ArrayList<HashMap<Byte, Serializable>> array, FolderRecord note) {
        HashMap<Byte, Serializable> hashMap = new HashMap<>();
        // Keys: 2 is the algorithm, 1 the record's safe value, 3 its file name, the same layout
        // openItem uses for folders.
        hashMap.put((byte) 2, PasswordActivity.ALGO_AES);
        hashMap.put((byte) 1, note.getSafe());
        hashMap.put((byte) 3, note.getFileName());
        array.add(hashMap);
    }

    private void shareOrExport() {
        ArrayList<FolderRecord> toExportList = new ArrayList<>();
        // Only records that are selected and not locked are exported.
        getAdapter().getItemsOrFiltered(isPasteMode()).stream().filter(((Predicate<FolderRecord>) FolderRecord::isSelected).and(JotterListController::isShareable)).forEach(toExportList::add);

        if (toExportList.size() == 0) {
            ToastUtil.error(activity, "Please select at least one Jotter to share/export. Folders are not supported as of now").show();
        } else {
            new EventTracker();
            // The whole list goes as one serializable extra under notesVO, with extra "1" set to
            // true.
            final Intent intent = new Intent("app.dravavik.jotter.ExportActivity").putExtra("notesVO", toExportList).putExtra("1", true);
            getActivity().startActivity(intent);
        }
    }

    private static boolean isShareable(FolderRecord noteForId) {
        return !noteForId.isLocked();
    }

    private String applyToSelected(byte action, int choice) {
        StringBuilder notesIdsDetails = new StringBuilder();
        List<FolderRecord> detailItems = getAdapter().getItemsOrFiltered(isPasteMode());

        for (int i = 0, detailItemsSize = detailItems.size(); i < detailItemsSize; i++) {
            FolderRecord item = detailItems.get(i);

            if (item.isSelected()) {
                notesIdsDetails.append(",").append(item.getId());

                switch (action) {
                    case 3:
                        int newPriority;
                        // Action 3 shifts priority by choice, clamped to 0..9: priority 8 with
                        // choice 3 gives 9, and priority 2 with choice -5 gives 0.
                        if (detailItems.get(i).getPriority() + choice > 9)
                            newPriority = 9;
                        else if (detailItems.get(i).getPriority() + choice < 0)
                            newPriority = 0;
                        else
                            newPriority = detailItems.get(i).getPriority() + choice;

                        detailItems.get(i).setPriority(newPriority);
                        break;
                    case 4:
                        // Action 4 sets priority to choice with no clamp.
                        detailItems.get(i).setPriority(choice);
                        break;
                    case 5:
                        // Action 5 sets top to choice; choice -1 instead flips 0 to 1 and any
                        // other value to 0.
                        if (choice == -1)
                            detailItems.get(i).setTop(detailItems.get(i).getTop() == 0 ? 1 : 0);
                        else
                            detailItems.get(i).setTop(choice);
                        break;
                }
                getAdapter().notifyDataSetChanged();
            }
        }
        // Each ID is written with a leading comma, so the first character is dropped: ",3,8"
        // becomes "3,8". Records change only in memory here, and saving them is left to the
        // caller's callback.
        return notesIdsDetails.length() > 0 ? notesIdsDetails.substring(1) : "";
    }

    void enterItem(FolderRecord item) {
        this.setCurrentFolderId(item.getId());
        // The nav button and path entry are added before the refresh, so the bar and the path
        // agree with the folder now shown.
        addFolderNavButton(item.getId(), item.getFileName());
        getFolderPath().put(item.getId(), item.getFileName());
        refreshFolder(item.getId());

        listener.onFolderChanged(item.getId());
    }

    void openItem(FolderRecord item) {
        // A folder with a non-empty safe value asks for the account's folder password unless
        // passwordPending is set; the prompt result later reaches enterItem through
        // onActivityResult.
        if (!item.getSafe().isEmpty() && !passwordPending) {
            HashMap<Byte, Serializable> dataObj = new HashMap<>();
            dataObj.put((byte) 2, PasswordActivity.ALGO_NONE);// algo
            dataObj.put((byte) 1, activity.accountManager.getFolderPass());
            dataObj.put((byte) 3, "Folder");
            dataObj.put((byte) 10, item);

            activity.passwordPrompt.ask(passwordRequestCode, dataObj);
        } else {
            passwordPending = false;
            enterItem(item);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void onConfirmAction(byte mode, int value, SerializableBiFunction<String, Integer, Long> updateNotes, DialogInterface dialogInterface, int which) {
        String items = null;
        // Modes 0-2 remove the selected rows from the list, modes 3-5 change priority or top
        // through applyToSelected, and any other mode leaves items null.
        switch (mode) {
            case 0:
            case 1:
            case 2:
                items = removeSelected(isPasteMode());
                break;
            case 3:
            case 4:
            case 5:
                items = applyToSelected(mode, value);
                break;
        }
        boolean passed = true;
        long itemsAffected = 0;
        // With nothing selected the callback is skipped. Otherwise it returns a count: 1 gives "1
        // Jotter is updated", 3 gives "3 Jotters are updated", and 0 falls back to a generic
        // message.
        if (items == null || items.isEmpty())
            passed = false;
        else
            itemsAffected = updateNotes.apply(items, value);


        (!passed ? ToastUtil.warning(activity, "Nothing Selected", Toast.LENGTH_SHORT) :
                (itemsAffected > 0 ? ToastUtil.success(activity, itemsAffected + " Jotter" + (itemsAffected > 1 ? "s are " : " is ") + "updated", Toast.LENGTH_SHORT) : ToastUtil.success(activity, "Jotter(s) are updated", Toast.LENGTH_SHORT))).show();
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void setListener(FolderDialogHelper listener) {
        this.listener = listener;
    }

    public void init(AdapterView.OnItemLongClickListener longClickListener, BaseActivity activity) {
        // The activity must be set before the DAO and load, which both go through getActivity;
        // MainJotterList.create sets the listener before calling this.
        this.longClickListener = longClickListener;
        this.activity = activity;
        this.dataHelper = new NotesDao(getActivity());
        load();
    }

}
