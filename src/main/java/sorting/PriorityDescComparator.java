/*
 * Operands swapped from the ascending form, so the highest getPriority value comes first; ties
 * return zero.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by priority, descending.
 */
public class PriorityDescComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return Integer.compare(o2.getPriority(), o1.getPriority());
    }
}
