/*
 * Shows the hidden-Jotter menu; the layout id passed to Fragment's constructor makes it inflate
 * itself.
 */
package menu;

import androidx.fragment.app.Fragment;

import app.dravavik.jotter.R;

/**
 * The menu over hidden Jotters: unhide or delete the selected ones.
 * Its buttons call NotesMainActivity's handlers by android:onClick.
 */
public class HiddenFragment extends Fragment {

    public HiddenFragment() {
        super(R.layout.notes_menu_hidden);
    }
}
