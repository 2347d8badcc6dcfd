package app.entity;

/**
 * A row of table {@code preference}: a key and its value, stored as text.
 */
public class PreferenceEntry {

    private String key;
    private String value;

    public PreferenceEntry() {
    }

    /** Any value is stored as its text, e.g. a boolean true becomes "true". */
    public PreferenceEntry(String key, Object value) {
        this.key = key;
        this.value = value == null ? null : value.toString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getString(String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(boolean defaultValue) {
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public byte getByte(byte defaultValue) {
        try {
            return value == null ? defaultValue : Byte.parseByte(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
