/*
 * Integer.compare on getTop, lowest value first; unlike subtracting the values, it cannot
 * overflow.
 */
package sorting;

import java.util.Comparator;

import model.FolderRecord;

/**
 * Orders notes by favorite, ascending.
 */
public class FavoriteAscComparator implements Comparator<FolderRecord> {
    @Override
    public int compare(FolderRecord o1, FolderRecord o2) {
        return Integer.compare(o1.getTop(), o2.getTop());
    }
}
