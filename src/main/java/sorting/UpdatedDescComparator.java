/*
 * Operands swapped from the ascending form, so the largest updated date comes first; ties return
 * zero.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by updated, descending.
 */
public class UpdatedDescComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return o2.getUpdatedDate().compareTo(o1.getUpdatedDate());
    }
}
