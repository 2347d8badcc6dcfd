/*
 * Inflates the home menu through the layout id given to Fragment's constructor, then asks the host
 * activity to refresh the greeting each time the menu's views are made.
 */
package menu;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.dravavik.jotter.NotesMainActivity;
import app.dravavik.jotter.R;

/**
 * The home list's menu: account, backup and restore, trash, export, looks, settings and help. Its
 * buttons call NotesMainActivity's handlers by android:onClick; the account button greets the user.
 */
public class HomeFragment extends Fragment {

    public HomeFragment() {
        super(R.layout.notes_menu_home);
    }

    /**
     * The host must be NotesMainActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((NotesMainActivity) requireActivity()).updateGreeting();
    }
}
