/*
 * Compares bare file names, not paths, in case-sensitive String order, so uppercase letters sort
 * before lowercase.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name.
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
