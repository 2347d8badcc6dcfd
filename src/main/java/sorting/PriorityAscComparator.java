/*
 * Integer.compare on getPriority, lowest value first; ties return zero and keep a stable sort's
 * order.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by priority, ascending.
 */
public class PriorityAscComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return Integer.compare(o1.getPriority(), o2.getPriority());
    }
}
