/*
 * A mutable bean for one jotter row, filled through setters or through the Builder. Text fields
 * start empty, and safe and tags turn null into "", while fileName and note take null as given.
 * Dates are Timestamps shown as text through Timestamps.text and read back through
 * Timestamps.parse, and a new record is stamped with the current time. clone gives a shallow copy
 * that can be changed apart from the original.
 */
package model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of table {@code jotter}: a note, or a folder when is_folder is 1. The selected flag
 * belongs to the list the record is shown in and is not stored.
 */
public class FolderRecord implements Serializable, Cloneable {

    /**
     * Kept fixed so serialized records stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    // 0 until the record is stored
    private Long id = 0L;
    private String fileName = "";
    private String note = "";
    private String safe = "";
    private String theme;
    private String tags = "";
    private String userId;
    private int isDelete;
    private int isHidden;
    private int top;
    private int priority;
    private byte isFolder;
    /**
     * The parent folder's id; deleting a record sets it to -2, the trash.
     */
    private long folderId;
    private long historyOf;
    // A new record is created now; rows read from the table carry their stored dates.
    private Timestamp createdDate = new Timestamp(System.currentTimeMillis());
    /**
     * Starts as the very same Timestamp object as createdDate.
     */
    private Timestamp updatedDate = createdDate;
    private boolean selected;

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSafe() {
        return safe;
    }

    /** A null safe reads as "", so every note without a password has an empty one. */
    public void setSafe(String safe) {
        this.safe = safe == null ? "" : safe;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        // Same null rule as setSafe, so tags are never null after this call.
        this.tags = tags == null ? "" : tags;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(int isHidden) {
        this.isHidden = isHidden;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public byte getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(byte isFolder) {
        this.isFolder = isFolder;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getHistoryOf() {
        return historyOf;
    }

    public void setHistoryOf(long historyOf) {
        this.historyOf = historyOf;
    }

    /** As {@link Timestamp#toString()}, e.g. "2024-05-01 10:15:30.25", or null when unknown. */
    public String getCreatedDate() {
        return Timestamps.text(createdDate);
    }

    /** The created time in milliseconds. */
    public long getCreatedTime() {
        // Throws NullPointerException if createdDate has been set to null.
        return createdDate.getTime();
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = Timestamps.parse(createdDate);
    }

    public String getUpdatedDate() {
        return Timestamps.text(updatedDate);
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = Timestamps.parse(updatedDate);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Folders cannot be exported or shared. */
    public boolean isLocked() {
        // True only for is_folder 1; any other value counts as a note.
        return isFolder == 1;
    }

    /** The id handed back to the screen that asked for this record. */
    public long toNotesVO() {
        // -1 only for a null id; a record not yet stored keeps the default and gives 0.
        return id == null ? -1 : id;
    }

    @Override
    public FolderRecord clone() {
        try {
            // Field-by-field copy: the copy shares the original's String, Long and Timestamp
            // objects, and takes its selected flag too.
            return (FolderRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Each builder wraps one record, so build returns the same object every time and later builder
     * calls still change it.
     */
    public static final class Builder {
        private final FolderRecord record = new FolderRecord();

        public Builder id(Long id) {
            record.id = id;
            return this;
        }

        public Builder fileName(String fileName) {
            record.fileName = fileName;
            return this;
        }

        public Builder userId(String userId) {
            record.userId = userId;
            return this;
        }

        public Builder isFolder(byte isFolder) {
            record.isFolder = isFolder;
            return this;
        }

        public Builder safe(String safe) {
            // Through setSafe, so a null safe becomes ""; the other builder fields are stored as
            // given.
            record.setSafe(safe);
            return this;
        }

        public Builder createdDate(Timestamp createdDate) {
            // Only createdDate changes; updatedDate keeps the construction time unless it is set
            // as well.
            record.createdDate = createdDate;
            return this;
        }

        public Builder updatedDate(Timestamp updatedDate) {
            record.updatedDate = updatedDate;
            return this;
        }

        public FolderRecord build() {
            return record;
        }
    }
}
