package menu;

import androidx.fragment.app.Fragment;

import app.dravavik.jotter.R;

/**
 * The menu while Jotters are selected: delete, copy, move, hide, priority, favourite and export.
 * Its buttons call NotesMainActivity's handlers by android:onClick.
 */
public class SearchFragment extends Fragment {

    public SearchFragment() {
        super(R.layout.notes_menu_selection);
    }
}
