/*
 * Holds one sort field's settings as mutable flags beside a fixed name, so a list of these can be
 * reordered and toggled without replacing items.
 */
package model;

/**
 * One field of the sort order: whether it is used, its direction and its name.
 */
public class SortItem {

    private boolean enabled;
    private boolean ascending;
    /**
     * Final: toggling enabled or the direction never changes which field the item names.
     */
    private final String name;

    public SortItem(boolean enabled, boolean ascending, String name) {
        this.enabled = enabled;
        this.ascending = ascending;
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public String getName() {
        return name;
    }
}
