/*
 * Lazily created shared flag that any screen can read or change, where the last write wins and
 * only a new process brings back true.
 */
package com.siemens.notifier.connectivity;

/**
 * One process-wide boolean, whether the watch id screen shows its refresh button, that starts as
 * true until setShowRefreshButton changes it.
 */
public class RefreshButtonFlag {

    private static RefreshButtonFlag instance;
    private boolean showRefreshButton = true;

    /**
     * The class has no private constructor, so a separately constructed object would hold its own
     * flag that getInstance callers never see.
     */
    public static RefreshButtonFlag getInstance() {
        if (instance == null) {
            instance = new RefreshButtonFlag();
        }
        return instance;
    }
    public void setShowRefreshButton(boolean showRefreshButton) {
        this.showRefreshButton = showRefreshButton;
    }
    public boolean isShowRefreshButton() {
        return this.showRefreshButton;
    }
}
