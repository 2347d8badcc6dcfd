/*
 * Serializable container for a backup: the rows as a list of table-to-row maps, the schema
 * version, which is 3 for new instances, and the creation time in milliseconds.
 */
package app.dravavik.backup;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Keep
public class NotesBackupClass implements Serializable {

    /**
     * A fixed id keeps streams written by this class readable while the value is unchanged.
     */
    private static final long serialVersionUID = 1091994L;

    private List<Map<String, Map<String, String>>> notesBkpData;

    public int dbVersion = 3;

    public long createdTime;

    public NotesBackupClass() {
        createdTime = new Date().getTime();
    }

    public List<Map<String, Map<String, String>>> getJsonArrays() {
        return notesBkpData;
    }

    public void setJsonArrays(List<Map<String, Map<String, String>>> notesBkpData) {
        this.notesBkpData = notesBkpData;
    }

}
