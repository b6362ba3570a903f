/*
 * Immutable pair of a row id and a title; SettingsListAdapter compares the id with
 * R.id.doze_mode_switch to decide whether the row shows its switch.
 */
package com.siemens.notifier.adapters;

/**
 * One settings row: its title, and R.id.doze_mode_switch as id for a row that shows a switch
 * (0 for a plain row).
 */
public class ReconnectionItem {
    private final int id;
    private final String title;

    public ReconnectionItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
