/*
 * Inflates the trash menu from the layout id given to Fragment's constructor.
 */
package menu;

import androidx.fragment.app.Fragment;

import app.dravavik.jotter.R;

/**
 * The trash's menu: restore or delete the selected rows for good.
 * Its buttons call NotesMainActivity's handlers by android:onClick.
 */
public class TrashFragment extends Fragment {

    public TrashFragment() {
        super(R.layout.notes_menu_trash);
    }
}
