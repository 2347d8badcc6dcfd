/*
 * Uses the created dates' natural order, smallest first; ties return zero, so a stable sort keeps
 * them in place.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by created, ascending.
 */
public class CreatedAscComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return o1.getCreatedDate().compareTo(o2.getCreatedDate());
    }
}
