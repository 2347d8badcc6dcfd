/*
 * The constructor hooks the six search option buttons so that any toggle calls searchAgain, which
 * runs the text in the search box through the current controller's adapter again. getPreferences
 * turns the current button states into three PreferenceEntry values for storing. The other methods
 * read the open folder and list type from the activity's current controller, so they follow
 * whichever list is shown.
 */
package folder;

import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import app.dravavik.jotter.NotesMainActivity;
import app.dravavik.jotter.R;
import app.entity.PreferenceEntry;

/**
 * Where and how the main list searches, as the search bar is set: by name, text or tags
 * ("chkSearchBy" 0, 1 or 2), matching case or not, in the open folder or everywhere. A change of
 * option runs the typed query again.
 */
public class JotFolder {
    private final NotesMainActivity activity;

    public JotFolder(NotesMainActivity activity) {
        this.activity = activity;
        for (int id : new int[]{R.id.radioButtonSearchName, R.id.radioButtonSearchText, R.id.radioButtonSearchTags,
                R.id.radioButtonSearchFolder, R.id.radioButtonSearchEverywhere, R.id.btnSearchJtrCaseMatch}) {
            ((CompoundButton) activity.findViewById(id)).setOnCheckedChangeListener((button, checked) -> searchAgain());
        }
    }

    private void searchAgain() {
        String query = ((EditText) activity.findViewById(R.id.edtSearchMain)).getText().toString();
        // Runs only while this object is still the activity's jotFolder and the box holds text;
        // with an empty box a toggle leaves the list as it is.
        if (activity.jotFolder == this && !query.isEmpty()) {
            activity.getController().getAdapter().search(query, this);
        }
    }

    private boolean isChecked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    public Map<String, PreferenceEntry> getPreferences() {
        Map<String, PreferenceEntry> options = new HashMap<>();
        // True when the search is kept to the open folder, false when it covers everywhere.
        options.put("chkSearchWhere", new PreferenceEntry("chkSearchWhere", isChecked(R.id.radioButtonSearchFolder)));
        options.put("chkSearchJtrCaseMatch", new PreferenceEntry("chkSearchJtrCaseMatch", isChecked(R.id.btnSearchJtrCaseMatch)));
        // Name wins over text; any other state, including no button checked, is stored as 2.
        byte searchBy = (byte) (isChecked(R.id.radioButtonSearchName) ? 0 : isChecked(R.id.radioButtonSearchText) ? 1 : 2);
        options.put("chkSearchBy", new PreferenceEntry("chkSearchBy", searchBy));
        return options;
    }

    public long getParentId() {
        return activity.getController().getCurrentFolderId();
    }

    /** 1 while the trash is searched, 0 for the other lists: the is_delete value searched. */
    public byte getParentRow() {
        return activity.getController().getListType();
    }

    /** An emptied query shows the open folder again. */
    public void clearSearch() {
        activity.getController().refresh();
    }
}
