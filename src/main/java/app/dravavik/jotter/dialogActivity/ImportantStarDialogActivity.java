/*
 * Shows a dialog with a choice of star actions and returns the choice as the byte extra
 * "IMP_STAR_VALUE": -1 when the toggle option is checked, 1 when the add option is checked, and 0
 * otherwise. Cancel returns RESULT_CANCELED with no data.
 */
package app.dravavik.jotter.dialogActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import app.dravavik.jotter.R;

import app.dravavik.support.EventTracker;

public class ImportantStarDialogActivity extends base.BaseDialogActivity {

    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDialogLayout(this, R.layout.notes_activity_important_star);
    }

    public void onDoneClick(View v) {
        RadioButton radButIS = findViewById(R.id.radioButtonToggleImpStar);
        Intent it = new Intent();
        // The toggle option is tested first, so it takes precedence over the add option.
        if (radButIS.isChecked()) {
            new EventTracker();
            it.putExtra("IMP_STAR_VALUE", (byte) -1);
        } else {
                // 0 results when neither the toggle nor the add option is checked.
                byte starValue = (byte) (((RadioButton) findViewById(R.id.radioButtonAddImpStar)).isChecked() ? 1 : 0);

                new EventTracker();
                it.putExtra("IMP_STAR_VALUE", starValue);
        }
        setResult(RESULT_OK, it);
        finish();
    }

}
