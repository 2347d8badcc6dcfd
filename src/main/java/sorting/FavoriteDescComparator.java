/*
 * Same getTop comparison with operands swapped, so the highest value comes first; ties return
 * zero.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by favorite, descending.
 */
public class FavoriteDescComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return Integer.compare(o2.getTop(), o1.getTop());
    }
}
