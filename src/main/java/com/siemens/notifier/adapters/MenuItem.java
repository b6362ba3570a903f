/*
 * Immutable value pairing an image resource id with the text a MenuAdapter row shows for it.
 */
package com.siemens.notifier.adapters;

/**
 * One menu row: an icon and its title.
 */
public class MenuItem {
    private final int icon;
    private final String title;

    public MenuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
