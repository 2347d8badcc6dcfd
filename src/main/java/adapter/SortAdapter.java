package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.dravavik.jotter.R;

import model.SortItem;

/**
 * Rows of the sort order. Each row's two boxes switch its field on and set its direction; the
 * selected row is highlighted and moves up or down through moveItem.
 */
public class SortAdapter extends ArrayAdapter<SortItem> {
    private final ArrayList<SortItem> items;
    private final int layoutId;
    private int selectedPosition = -1;

    public SortAdapter(Context context, int layoutId, ArrayList<SortItem> items) {
        super(context, layoutId, items);
        this.items = items;
        this.layoutId = layoutId;
    }

    public ArrayList<SortItem> getItems() {
        return items;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to to and returns its new position. Nothing moves when no item is
     * selected or to is outside the list, and from is returned.
     */
    public int moveItem(int from, int to) {
        if (from < 0 || from >= items.size() || to < 0 || to >= items.size()) {
            return from;
        }
        Collections.swap(items, from, to);
        setSelectedPosition(to);
        return to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        SortItem item = items.get(position);
        CheckBox enabled = row.findViewById(R.id.chkSortEnabled);
        CheckBox ascending = row.findViewById(R.id.chkSortAscending);
        ((TextView) row.findViewById(R.id.txtSortName)).setText(item.getName());
        // Listeners go before the new state is set, so a recycled row never writes to its old item.
        enabled.setOnCheckedChangeListener(null);
        ascending.setOnCheckedChangeListener(null);
        enabled.setChecked(item.isEnabled());
        ascending.setChecked(item.isAscending());
        enabled.setOnCheckedChangeListener((b, checked) -> item.setEnabled(checked));
        ascending.setOnCheckedChangeListener((b, checked) -> item.setAscending(checked));

        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.clrPrimary1, value, true);
        row.setBackgroundColor(position == selectedPosition ? value.data : Color.TRANSPARENT);
        return row;
    }
}
