/*
 * Stores one tag row per insert and lists every tag string attached to a WorkSpec id.
 */
package work.model;

import androidx.work.impl.model.WorkTag;

import java.util.List;

/**
 * Reads and writes the tags of WorkSpecs.
 */
public interface WorkTagDao {
    void insert(WorkTag workTag);

    List<String> getTagsForWorkSpecId(String id);
}
