package com.siemens.notifier.adapters;

/**
 * One connection type row: an icon, the type's name and a line that describes it.
 */
public class ConnectionTypeItem {
    private final int icon;
    private final String title;
    private final String description;

    public ConnectionTypeItem(int icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
