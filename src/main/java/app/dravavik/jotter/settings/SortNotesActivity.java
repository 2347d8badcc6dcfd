/*
 * Lets the user reorder and toggle sort criteria stored in edtSortPreferKey as comma-separated
 * entries of the form enabled;direction;name, for example "1;A;Favorite". onCreate parses the
 * stored string, or the ePreferSortSeq resource when none is stored, into SortItems for a
 * SortAdapter, and clickDone writes them back in list order. The selected row index is static, so
 * it outlives the activity and is reapplied in onCreate; both done and back reset it to -1.
 */
package app.dravavik.jotter.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dravavik.jotter.R;

import app.entity.PreferenceEntry;
import model.SortItem;

import java.util.ArrayList;

import base.BaseActivity;

import adapter.SortAdapter;

public class SortNotesActivity extends BaseActivity {

	/**
	 * -1 means no row is selected.
	 */
	private static int selectedPosition = -1;
	private SortAdapter sortAdapter;


	private void setupListClickListener(ListView list) {
		list.setOnItemClickListener(this::onSortItemClick);
	}

	private void onSortItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Remember the clicked item as the one to move
		selectedPosition = position;
		sortAdapter.setSelectedPosition(position);
	}

	/*
	 * on click cancel event : exit without save
	 */
	public void clickCancel(View view) {
		onBackPressed();
	}

	/*
	 * on click done event : exit with save the current order value
	 * 
	 * @param view
	 *            This the view pass from xml definition , here is current
	 *            activity`s view
	 */
	public void clickDone(View view) {
		int count = sortAdapter.getCount();
		ArrayList<SortItem> items = sortAdapter.getItems();
		final StringBuilder builder = new StringBuilder();
		// Each entry gets a leading comma, and substring(1) drops the first one. Two items give
		// ",1;A;X,0;D;Y", which is saved as "1;A;X,0;D;Y".
		for (int i = 0; i < count; i++) {
			builder.append(",");
			SortItem item = items.get(i);
			builder.append(item.isEnabled() ? "1;" : "0;");
			builder.append(item.isAscending() ? "A;" : "D;");
			// A name of "Important Star", in any letter case, is saved as "Favorite".
			builder.append(item.getName().equalsIgnoreCase("Important Star") ? "Favorite" : item.getName());
		}

		preferenceDao.savePreference(new PreferenceEntry("edtSortPreferKey", builder.substring(1)));

		setResult(RESULT_OK, new Intent());
		selectedPosition = -1;
		this.finish();

	}

	public void moveListItemDown(View view) {
		// The adapter's return value becomes the new selection, so repeated taps keep moving the
		// same item.
		selectedPosition = sortAdapter.moveItem(selectedPosition, selectedPosition + 1);
	}

	public void moveListItemUp(View view) {
		selectedPosition = sortAdapter.moveItem(selectedPosition, selectedPosition - 1);
	}

	@Override
	public void onBackPressed() {
		selectedPosition = -1;
		// Clearing the selection here means a later opening starts with no row selected.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity(this, false, R.layout.notes_activity_sort);

		ListView list = findViewById(R.id.viewListSort);
		ArrayList<SortItem> listItems = new ArrayList<>();
		String[] data = preferenceDao.findPreference("edtSortPreferKey")
				.getString(getString(R.string.ePreferSortSeq)).split(",");

		for (String entityData : data) {
			// Each entry needs at least three ';'-separated parts, or the indexing below throws
			// ArrayIndexOutOfBoundsException.
			String[] entityItem = entityData.split(";");
			boolean enabled = entityItem[0].equals("1");
			boolean ascending = entityItem[1].equals("A");
			listItems.add(new SortItem(enabled, ascending, entityItem[2]));
		}
		sortAdapter = new SortAdapter(this, R.layout.list_sort_view, listItems);

		list.setAdapter(sortAdapter);
		// Reapply the selection kept in the static field
		sortAdapter.setSelectedPosition(selectedPosition);
		setupListClickListener(list);
	}
}
