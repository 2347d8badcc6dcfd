/*
 * Shows the note-list filters (folder view, hidden, locked, favourite and priority) as radio
 * groups and writes each choice to preferenceDao as soon as its button is checked. onCreate first
 * sets the buttons from the stored preferences and only then binds the listeners, so loading the
 * saved state neither writes it back nor triggers a password prompt. The hidden "show" and "only"
 * choices first ask for the account password and are saved in onActivityResult. A chosen priority
 * is kept in selectedPriority and written when the screen is left, backed out of or paused.
 */
package app.dravavik.jotter.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RatingBar;

import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import app.entity.PreferenceEntry;

import base.BaseActivity;

import app.backup.AppSession;

public class FilterActivity extends BaseActivity {
    /**
     * These two codes tell onActivityResult which hidden option the password step confirmed.
     */
    private final int hiddenOnlyRequestCode = 101;
    private final int hiddenShowRequestCode = 102;
    /**
     * -1 stands for the "all" choice, which saves itself; a rating picked on the bar replaces it
     * and is written by saveSelectedPriority.
     */
    private int selectedPriority = -1;
    public void back(View view) {
        saveSelectedPriority();
        finish();
    }

    /**
     * Every handler acts only when checked is true, because unchecking the previous button in the
     * group fires the listener as well. edtPsFltShowFld uses -1 for radioButtonShowJtrFld, 1 for
     * radioButtonShowFld and 0 for radioButtonShowJtr, which is the same mapping
     * restoreFilterSelections reads back.
     */
    private void onShowJtrFldChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFld", -1L));
    }

    private void onShowFldChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFld", 1L));
    }

    /**
     * edtPsFltShowFav stores -1 for show, 0 for hide and 1 for only.
     */
    private void onFavShowChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFav", -1L));
    }

    private void onFavHideChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFav", 0L));
    }

    private void onFavOnlyChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFav", 1L));
    }

    /**
     * Saves -1 at once and hides the bar; INVISIBLE keeps the bar's space in the layout.
     */
    private void onPriorityAllChecked(CompoundButton button, boolean checked) {
        if (checked) {
            selectedPriority = -1;
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowPriority", -1L));
            findViewById(R.id.ratingBarPriority).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This only reveals the bar. Nothing is saved until a rating is picked and the screen is left.
     */
    private void onPrioritySpecifiedChecked(CompoundButton button, boolean checked) {
        if (checked) {
            findViewById(R.id.ratingBarPriority).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The rating is cut to a whole number, so 3.5 becomes 3.
     */
    private void onPriorityRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        selectedPriority = (int) rating;
    }

    /**
     * At -1 nothing is written, since choosing "all" already stored -1.
     */
    private void saveSelectedPriority() {
        if (selectedPriority > -1)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowPriority", selectedPriority));
    }

    private void restoreFilterSelections() {
        // Any stored value other than -1 or 0 selects the third button, so both 1 and 5 pick
        // radioButtonShowFld. Hidden defaults to 0, while the other groups default to -1.
        int pref = preferenceDao.findPreference("edtPsFltShowFld").getInt(-1);
        final RadioButton folderFilter = findViewById(
                pref == -1 ? R.id.radioButtonShowJtrFld : pref == 0 ? R.id.radioButtonShowJtr : R.id.radioButtonShowFld);
        folderFilter.setChecked(true);

        pref = preferenceDao.findPreference("edtPsFltHidden").getInt(0);
        final RadioButton hiddenFilter = findViewById(pref == -1 ? R.id.radioButtonHiddenShow : pref == 0 ? R.id.radioButtonHiddenHide : R.id.radioButtonHiddenOnly);
        hiddenFilter.setChecked(true);

        pref = preferenceDao.findPreference("edtPsFltShowLocked").getInt(-1);
        final RadioButton lockFilter = findViewById(pref == -1 ? R.id.radioButtonLockShow : pref == 0 ? R.id.radioButtonLockHide : R.id.radioButtonLockOnly);
        lockFilter.setChecked(true);

        pref = preferenceDao.findPreference("edtPsFltShowFav").getInt(-1);
        final RadioButton favFilter = findViewById(pref == -1 ? R.id.radioButtonFavShow : pref == 0 ? R.id.radioButtonFavHide : R.id.radioButtonFavOnly);
        favFilter.setChecked(true);

        // Any stored priority other than -1 selects the specified option and puts the value on the
        // bar, so 3 sets a rating of 3.
        pref = preferenceDao.findPreference("edtPsFltShowPriority").getInt(-1);

        if (pref == -1) {
            final RadioButton priorityFilter = findViewById(R.id.radioButtonPriorityAll);
            priorityFilter.setChecked(true);
        } else {
            final RadioButton priorityFilter = findViewById(R.id.radioButtonPrioritySpecified);
            priorityFilter.setChecked(true);
            findViewById(R.id.ratingBarPriority).setVisibility(View.VISIBLE);
            RatingBar ratingBar = findViewById(R.id.ratingBarPriority);
            ratingBar.setRating(pref);
        }
    }

    /**
     * A signed-in user is asked for the account password. Without a user, onActivityResult is
     * called directly with RESULT_OK, so the choice is saved at once.
     */
    private void requestPasswordForFilter(int requestCode) {
        if (!"no-user".equals(AppSession.userId)) {
            passwordPrompt.requestPassword(requestCode, accountManager.getUserSafe(), PasswordActivity.ALGO_NONE, "your account( login )");
        } else {
            onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * The value is saved only after the password step returns RESULT_OK. On any other result the
     * radio stays checked but the stored setting is unchanged.
     */
    private void onHiddenShowChecked(CompoundButton button, boolean checked) {
        if (checked) {
            requestPasswordForFilter(hiddenShowRequestCode);
        }
    }

    private void onHiddenHideChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltHidden", 0L));
    }

    private void onHiddenOnlyChecked(CompoundButton button, boolean checked) {
        if (checked) {
            requestPasswordForFilter(hiddenOnlyRequestCode);
        }
    }

    private void onLockShowChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowLocked", -1L));
    }

    private void onLockHideChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowLocked", 0L));
    }

    private void onLockOnlyChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowLocked", 1L));
    }

    private void onShowJtrChecked(CompoundButton button, boolean checked) {
        if (checked)
            preferenceDao.savePreference(new PreferenceEntry("edtPsFltShowFld", 0L));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK leave edtPsFltHidden as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == hiddenOnlyRequestCode) {
                preferenceDao.savePreference(new PreferenceEntry("edtPsFltHidden", 1L));
            } else if (requestCode == hiddenShowRequestCode) {
                preferenceDao.savePreference(new PreferenceEntry("edtPsFltHidden", -1L));
            }
        }
    }

    /**
     * Runs after restoreFilterSelections, so the initial setChecked and setRating calls reach no
     * handler.
     */
    private void bindFilterListeners() {
        final RadioButton folderFilterJtrFld = findViewById(R.id.radioButtonShowJtrFld);
        folderFilterJtrFld.setOnCheckedChangeListener(this::onShowJtrFldChecked);

        final RadioButton folderFilterFld = findViewById(R.id.radioButtonShowFld);
        folderFilterFld.setOnCheckedChangeListener(this::onShowFldChecked);

        final RadioButton folderFilterJtr = findViewById(R.id.radioButtonShowJtr);
        folderFilterJtr.setOnCheckedChangeListener(this::onShowJtrChecked);

        final RadioButton hiddenFilterShow = findViewById(R.id.radioButtonHiddenShow);
        hiddenFilterShow.setOnCheckedChangeListener(this::onHiddenShowChecked);

        final RadioButton hiddenFilterHide = findViewById(R.id.radioButtonHiddenHide);
        hiddenFilterHide.setOnCheckedChangeListener(this::onHiddenHideChecked);

        final RadioButton hiddenFilterOnly = findViewById(R.id.radioButtonHiddenOnly);
        hiddenFilterOnly.setOnCheckedChangeListener(this::onHiddenOnlyChecked);

        final RadioButton lockFilterShow = findViewById(R.id.radioButtonLockShow);
        lockFilterShow.setOnCheckedChangeListener(this::onLockShowChecked);

        final RadioButton lockFilterHide = findViewById(R.id.radioButtonLockHide);
        lockFilterHide.setOnCheckedChangeListener(this::onLockHideChecked);

        final RadioButton lockFilterOnly = findViewById(R.id.radioButtonLockOnly);
        lockFilterOnly.setOnCheckedChangeListener(this::onLockOnlyChecked);

        final RadioButton favFilterShow = findViewById(R.id.radioButtonFavShow);
        favFilterShow.setOnCheckedChangeListener(this::onFavShowChecked);

        final RadioButton favFilterHide = findViewById(R.id.radioButtonFavHide);
        favFilterHide.setOnCheckedChangeListener(this::onFavHideChecked);

        final RadioButton favFilterOnly = findViewById(R.id.radioButtonFavOnly);
        favFilterOnly.setOnCheckedChangeListener(this::onFavOnlyChecked);

        final RadioButton priorityFilterAll = findViewById(R.id.radioButtonPriorityAll);
        priorityFilterAll.setOnCheckedChangeListener(this::onPriorityAllChecked);

        final RadioButton priorityFilterSpecified = findViewById(R.id.radioButtonPrioritySpecified);
        priorityFilterSpecified.setOnCheckedChangeListener(this::onPrioritySpecifiedChecked);

        final RatingBar priorityRatingBar = findViewById(R.id.ratingBarPriority);
        priorityRatingBar.setOnRatingBarChangeListener(this::onPriorityRatingChanged);
    }

    @Override
    public void onBackPressed() {
        // saveSelectedPriority can run more than once on the way out, from back, Back and onPause,
        // and each run writes the same value.
        saveSelectedPriority();
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        saveSelectedPriority();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this, false,R.layout.notes_activity_filter);
        restoreFilterSelections();
        bindFilterListeners();
    }
}
