/*
 * Adds a description line to a menu item, leaving the icon and title to MenuItem and returning the
 * text through getDescription.
 */
package com.siemens.notifier.adapters;

/**
 * One connection type row: a menu item with a line that describes the type.
 */
public class ConnectionTypeItem extends MenuItem {
    private final String description;

    public ConnectionTypeItem(int icon, String title, String description) {
        super(icon, title);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
