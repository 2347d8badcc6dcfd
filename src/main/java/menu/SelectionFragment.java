/*
 * Inflates the selection menu from the layout id passed to Fragment; the public no-argument
 * constructor lets the system recreate it.
 */
package menu;

import androidx.fragment.app.Fragment;

import app.dravavik.jotter.R;

/**
 * The menu while Jotters are selected: delete, copy, move, hide, priority, favourite and export.
 * Its buttons call NotesMainActivity's handlers by android:onClick.
 */
public class SelectionFragment extends Fragment {

    public SelectionFragment() {
        super(R.layout.notes_menu_selection);
    }
}
