/*
 * Shows note and folder records as list rows with a title, rating, creation date, lock mark,
 * favourite heart, type letter and an optional checkbox, and hands out one shared adapter that
 * obtain fills from NotesDao, sorted by BackupManager. Rows read from items, which search replaces
 * with a database query and the filter replaces with in-memory matches. While a filter is active,
 * filteredItems holds the list as it was before filtering, and filteredPositions maps each matched
 * record id to its index there, so updateFiltered and removeFiltered can keep that copy in step.
 * Checkbox changes write the selected flag onto the record and redraw.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dravavik.jotter.R;

import app.backup.AppSession;

import app.storage.NotesDao;
import app.storage.PreferenceDao;

import app.dravavik.support.BackupManager;

import model.FolderRecord;
import app.entity.PreferenceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import folder.JotFolder;

public class CheckableTextAdapter extends ArrayAdapter<FolderRecord> {
    private LayoutInflater inflater;
    private List<FolderRecord> items;
    /**
     * Maps a record id to its index in filteredItems, and holds only the matches of the last
     * non-empty filter pass.
     */
    private Map<Long, Integer> filteredPositions;
    /**
     * A copy of items taken on the first filter pass, and set back to null when an empty
     * constraint restores it.
     */
    private List<FolderRecord> filteredItems;
    /**
     * The adapter that obtain hands out, and the one removeItem reads its record from.
     */
    private static volatile CheckableTextAdapter instance;
    /**
     * Static, so one setting applies to the rows of every adapter, and getView applies it on each
     * bind.
     */
    public static int checkBoxVisibility = View.GONE;

    private static int getCheckBoxVisibility() {
        return checkBoxVisibility;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        private TextView
                textView,
                ratingView,
                createdDateView,
                lockView,
                topStarView,
                folderIconView;

        private CheckBox checkBox;
        private LinearLayout rowLayout;

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getFolderIconView() {
            return folderIconView;
        }


        public TextView getCreatedDateView() {
            return createdDateView;
        }

        public TextView getLockView() {
            return lockView;
        }

        public TextView getRatingView() {
            return ratingView;
        }

        public TextView getTopStarView() {
            return topStarView;
        }

        public TextView getTitleView() {
            return textView;
        }

        public LinearLayout getRowLayout() {
            return rowLayout;
        }


        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public void setFolderIconView(TextView folderIconView) {
            this.folderIconView = folderIconView;
        }


        public void setCreatedDateView(TextView createdDateView) {
            this.createdDateView = createdDateView;
        }

        public void setLockView(TextView lockView) {
            this.lockView = lockView;
        }

        public void setRatingView(TextView ratingView) {
            this.ratingView = ratingView;
        }

        public void setTopStarView(TextView topStarView) {
            this.topStarView = topStarView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public void setRowLayout(LinearLayout rowLayout) {
            this.rowLayout = rowLayout;
        }

    }

    private CheckableTextAdapter(Context context, int textViewResourceId, List<FolderRecord> items) {
        super(context, textViewResourceId, items);
        this.setItems(items);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Loads the notes under the given parent, sorts them and returns the single shared instance.
     * A call from another context, such as a screen made again, creates a new adapter on it, so no
     * closed screen is kept. Later calls from the same context replace the items but do not
     * notify, so the caller must refresh.
     */
    public static CheckableTextAdapter obtain(Context context, byte parentRow, long parentId) {
        ArrayList<FolderRecord> items;
        NotesDao dao = new NotesDao(context);
        items = dao.listNotes(context, parentRow, parentId);


        if (instance == null || instance.getContext() != context) instance = new CheckableTextAdapter(context, R.layout.list_text_check_view, new BackupManager().sortNotes(new PreferenceDao(context), items, context));
        else instance.setItems(new BackupManager().sortNotes(new PreferenceDao(context), items, context));

        return instance;
    }

    /**
     * Expects a non-null password. An empty one hides the lock view for that row.
     */
    private boolean hasPassword(int position) {
        String safe = getItems().get(position).getSafe();
        return !safe.isEmpty();
    }

    /**
     * when a checkbox is checked or unchecked
     *
     * @param buttonView button view
     * @param isChecked  is checked
     */
    private void onItemChecked(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the position set in getView on each bind, so a recycled checkbox reports
        // the row it shows now.
        final int position = (Integer) buttonView.getTag();
        getItems().get(position).setSelected(isChecked);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when rows are removed or the list is filtered.
        return position;
    }

    @Override
    public int getCount() {
        // Counts items, which holds the matches while a filter is active.
        return items.size();
    }

    @SuppressLint("WrongConstant")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        TypedValue value = new TypedValue();
        FolderRecord folder = getItems().get(position);

        CheckBox checkbox;

        // A new row is inflated and its views cached once, and the listener is attached only then,
        // since it reads the position from the tag rather than capturing it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_text_check_view, null);
            holder = new ViewHolder();
            checkbox = convertView.findViewById(R.id.chkViewText);

            holder.setTextView(convertView.findViewById(R.id.txtViewText));
            holder.setCheckBox(checkbox);
            holder.setRatingView(convertView.findViewById(R.id.txtViewListRatingNum));
            holder.setCreatedDateView(convertView.findViewById(R.id.txtViewListCreatedDate));
            holder.setRowLayout(convertView.findViewById(R.id.viewListTextCheck));
            holder.setLockView(convertView.findViewById(R.id.txtViewListLock));
            holder.setTopStarView(convertView.findViewById(R.id.txtViewListTopStar));
            holder.setFolderIconView(convertView.findViewById(R.id.isFolderIcon));

            convertView.setTag(holder);

            checkbox.setOnCheckedChangeListener((b, h) -> onItemChecked(b, h));
        } else {
            holder = (ViewHolder) convertView.getTag();
            checkbox = holder.getCheckBox();
        }

        // Set before setChecked below, because setChecked may fire the listener, which must then
        // write to this row's record and not to the one the recycled view showed before.
        checkbox.setTag(position);

        holder.getTitleView().setText(folder.getFileName());
        holder.getCheckBox().setChecked(folder.isSelected());

        // This value is in scaled pixels, the default unit of setTextSize.
        holder.getTitleView().setTextSize(16);

        // The rating shows as ": 4" followed by three tabs.
        String ratingDisplayText = ": " + folder.getPriority() + "\t\t\t";
        holder.getRatingView().setText(ratingDisplayText);

        String createdDateDisplayText = folder.getCreatedDate();
        int dotPosition = createdDateDisplayText.lastIndexOf('.');
        // Keeps the text before the last dot, so a value ending in ".123" loses that tail.
        createdDateDisplayText = createdDateDisplayText.substring(0, dotPosition);
        holder.getCreatedDateView().setText(createdDateDisplayText);

        int visibility = !hasPassword(position) ? View.GONE : View.VISIBLE;
        holder.getLockView().setVisibility(visibility);
        // At least the title's current height, which is 0 before the row's first layout.
        holder.getCheckBox().setMinHeight(holder.getTitleView().getHeight() - 2);

        holder.getCheckBox().setVisibility(getCheckBoxVisibility());
        // A top value greater than zero shows the filled heart, and zero or less shows the empty
        // one.
        holder.getTopStarView().setBackgroundResource(folder.getTop() > 0 ? R.drawable.ic_heart_fav : R.drawable.ic_heart_fav_not);

        holder.getFolderIconView().setText( folder.getIsFolder() == 1 ? "F" : "J");

        // Folders, with isFolder 1, take the theme's third colour and notes take the primary
        // colour, and the same TypedValue is reused for both lookups below.
        int appTheme = folder.getIsFolder() == 1 ? R.attr.clrThird : R.attr.clrPrimary;
        getContext().getTheme().resolveAttribute(appTheme, value, true);
        holder.getFolderIconView().setBackgroundColor(value.data);

        // The checkbox was just set from the record, so a selected row gets the highlight
        // background.
        appTheme = checkbox.isChecked() ? R.attr.clrPrimary1: R.attr.clrBackground;
        getContext().getTheme().resolveAttribute(appTheme, value, true);
        holder.getRowLayout().setBackgroundColor(value.data);

        return convertView;
    }

    public List<FolderRecord> getItems() {
        return items;
    }

    public List<FolderRecord> getItemsOrFiltered(boolean filtered) {
        // While a filter is active, filteredItems is the list from before filtering, so asking for
        // filtered returns that full copy.
        return (filtered && filteredItems != null) ? filteredItems : items;
    }

    public FolderRecord getItemAt(int index) {
        return getItems().get(index);
    }

    public List<FolderRecord> getFilteredItems() {
        return filteredItems;
    }

    public void search(String query, JotFolder jotCollection) {
        // For an empty query the folder screen resets the search, and the adapter only notifies.
        if (query == null || query.isEmpty()) {
            jotCollection.clearSearch();
        } else {
            Map<String, PreferenceEntry> preferenceManager = jotCollection.getPreferences();

            NotesDao dao = new NotesDao(getContext());

            // With this option on, which is the default, the query stays within the current
            // parent, and otherwise -1 goes in place of the parent id.
            long rowIdWhenFolder = preferenceManager.get("chkSearchWhere").getBoolean(true) ? jotCollection.getParentId() : -1L;

            // Case matching defaults to off and the search field selector defaults to 0, and only
            // items is replaced, while the filter copy stays as it was.
            this.items = dao.queryNotes(
                    getContext(),
                    jotCollection.getParentRow(),
                    rowIdWhenFolder,
                    query,
                    preferenceManager.get("chkSearchJtrCaseMatch").getBoolean(false),
                    preferenceManager.get("chkSearchBy").getByte((byte) 0)
            );
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the record by identity from items. When alsoFiltered is set it also removes it from
     * the filtered list, and any failure there, such as no active filter, is ignored.
     */
    public void removeItem(int position, boolean alsoFiltered) {

        // The record is looked up through the shared instance and then removed from each list as
        // an object rather than by index, since its index differs between items and the filter
        // copy.
        FolderRecord folder = instance.getItemAt(position);


        getItems().remove(folder);
        if (alsoFiltered) {
            try {
                removeFiltered(folder);
            } catch (Exception e) {
            }
        }

        notifyDataSetChanged();
    }

    public void removeFiltered(FolderRecord folder) {
        getFilteredItems().remove(folder);
        // the records after it move up one place, so their positions are taken again
        filteredPositions.remove(folder.getId());
        // replace changes only ids already mapped, so records that never matched stay absent; e.g.
        // with a copy [A, B, C] and matches A at 0 and C at 2, removing A leaves [B, C], C is
        // mapped to 1, and B stays unmapped.
        for (int i = 0; i < getFilteredItems().size(); i++) {
            filteredPositions.replace(getFilteredItems().get(i).getId(), i);
        }
    }

    public void setItems(List<FolderRecord> items) {
        // Keeps the reference it is given, so the other methods here edit that same list.
        this.items = items;
    }

    public void setItem(int index, FolderRecord folder) {
        this.getItems().set(index, folder);
    }

    public void setFilteredItems(List<FolderRecord> filteredItems) {
        this.filteredItems = filteredItems;
    }

    public void setAllChecked(boolean bIsChecked) {
        // Changes only the records, so the caller has to call notifyDataSetChanged for the rows to
        // redraw.
        int length = items.size();
        for (int i = 0; i < length; ++i) {
            getItems().get(i).setSelected(bIsChecked);
        }
    }


    /**
     * index is a position in items, and primaryFilter also writes the record into the filter copy
     * at the index recorded for its id.
     */
    public void updateItem(FolderRecord folder, int index, boolean checked, boolean primaryFilter) {
        folder.setSelected(checked);
        setItem(index, folder);

        if (primaryFilter) {
            updateFiltered(folder);
        }
        notifyDataSetChanged();
    }

    public void updateFiltered(FolderRecord folder) {

        try {
            // A record with no entry unboxes null and throws, as does a map not yet built, and the
            // catch then leaves the copy unchanged.
            int position = filteredPositions.get(folder.getId());
            getFilteredItems().set(position, folder);
        } catch (Exception e) {
        }
    }

    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items becomes the match list, or the restored copy after an empty constraint.
                items = (ArrayList<FolderRecord>) results.values;
                notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                ArrayList<FolderRecord> matches = new ArrayList<FolderRecord>();
                // Rebuilt on each pass, so only the latest matches are mapped.
                filteredPositions = new HashMap<Long, Integer>();

                // Only the first pass takes the copy, so later constraints search the full list
                // and not the previous matches.
                if (filteredItems == null) filteredItems = new ArrayList<FolderRecord>(items);

                if (constraint != null && constraint.length() > 0) {
                    // the first character picks the field to match, the rest is the search text
                    String constraintString = constraint.toString().toLowerCase();
                    String folderString;
                    AppSession appSession = AppSession.getInstance();

                    for (int i = 0; i < filteredItems.size(); i++) {
                        // For example "0shop" matches titles containing "shop" in any case, a
                        // leading 1 matches note text with the listed HTML tags stripped, and any
                        // other first character matches tags with the `~ separators turned to
                        // spaces; a lone "0" matches every record, since the empty rest is
                        // contained in any string.
                        if (constraintString.charAt(0) == '0') {
                            folderString = filteredItems.get(i).getFileName();
                        } else if (constraintString.charAt(0) == '1') {
                            Objects.requireNonNull(appSession);
                            folderString = filteredItems.get(i).getNote().replaceAll("(<html>|</html>|<br>|<p>|</p>|<hr />|<body>|</body>|<span .+?>|<u>|<b>|</u>|</b>)", "");
                        } else {
                            Objects.requireNonNull(appSession);
                            folderString = filteredItems.get(i).getTags().replace("`~", " ");
                        }

                        if (folderString.toLowerCase().contains(constraintString.substring(1))) {
                            matches.add(filteredItems.get(i));
                            // Stores the index in the copy, not the index in matches.
                            filteredPositions.put(filteredItems.get(i).getId(), i);
                        }
                    }

                    results.count = matches.size();
                    results.values = matches;
                } else {
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                    // Cleared so that the next filter takes a new copy of the restored items.
                    filteredItems = null;
                }

                return results;
            }
        };
    }
}
