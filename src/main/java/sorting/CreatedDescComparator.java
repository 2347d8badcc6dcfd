/*
 * Swaps the operands of the ascending form, so the largest created date comes first; ties still
 * return zero.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by created, descending.
 */
public class CreatedDescComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return o2.getCreatedDate().compareTo(o1.getCreatedDate());
    }
}
