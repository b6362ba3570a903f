/*
 * Single-method contract for a pane that redraws itself when refresh is called.
 */
package com.siemens.notifier.ui.listeners;

/**
 * The notification details pane, refreshed by BaseActivity when the connection changes.
 */
public interface DetailsView {
    void refresh();
}
