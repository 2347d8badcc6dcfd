/*
 * Lets the user either set an absolute priority from a rating bar, or apply a relative change
 * between -9 and 9 that is adjusted with minus and plus buttons. Done returns PRIORITY_SET_TYPE 0
 * with the rating as an int, or 1 with the change, under PRIORITY_VALUE.
 */
package app.dravavik.jotter.dialogActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import app.dravavik.jotter.R;

import toast.ToastUtil;

import app.dravavik.support.EventTracker;

public class PriorityDialogActivity extends base.BaseDialogActivity {

    public void decreaseAddPriority(View v) {
        TextView txtView = findViewById(R.id.txtAddPriority);
        // This expects the text to hold an integer and keeps it between -9 and 9. At -9, pressing
        // minus gives -10, which is rejected with a toast, and the text stays at -9.
        int pr = Integer.parseInt(txtView.getText().toString()) - 1;
        if (pr > -10) {
            txtView.setText(pr + "");
        } else {
            ToastUtil.make(this
                    , "Min priority that can be reduced is 9.").show();
        }
    }

    public void increaseAddPriority(View v) {
        TextView txtView = findViewById(R.id.txtAddPriority);
        int pr = Integer.parseInt(txtView.getText().toString()) + 1;
        // At 9, pressing plus gives 10, which is rejected and leaves the text at 9.
        if (pr < 10) {
            txtView.setText(pr + "");
        } else {
            ToastUtil.make(this
                    , "Max priority that can be add is 9").show();
        }
    }

    /**
     * Closes the dialog without a result.
     *
     * @param v {@link View}
     */
    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        setContentView(R.layout.notes_activity_priority);
        // The window spans the full screen width, with its height wrapped to the content.
        getWindow().setLayout(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void onDoneClick(View v) {
        Intent it = new Intent();
        new EventTracker();

        // set value
        RadioButton radButSP = findViewById(R.id.radioButtonSetPriority);
        RadioButton radButUP = findViewById(R.id.radioButtonUpdatePriority);
        if (radButSP.isChecked()) {
            RatingBar ratBarSP = findViewById(R.id.ratingBarPriorityDialog);

            it.putExtra("PRIORITY_SET_TYPE", (byte) 0);
            // The rating is truncated to an int, so 3.5 becomes 3.
            it.putExtra("PRIORITY_VALUE", (int) ratBarSP.getRating());

        } else if (radButUP.isChecked()) {

            // added value
            int priorityChange;
            TextView txtViewAdd = findViewById(R.id.txtAddPriority);
            // Text that cannot be parsed counts as a change of 0.
            try {
                priorityChange = Integer.parseInt(txtViewAdd.getText().toString());
            } catch (Exception e) {
                priorityChange = 0;
            }
            // If the value is out of range, or neither radio button is checked, the caller still
            // gets RESULT_OK but with no priority extras.
            if (priorityChange > -10 && priorityChange < 10) {
                it.putExtra("PRIORITY_SET_TYPE", (byte) 1);
                it.putExtra("PRIORITY_VALUE", priorityChange);
            }
        }
        setResult(RESULT_OK, it);
        finish();
    }

}
