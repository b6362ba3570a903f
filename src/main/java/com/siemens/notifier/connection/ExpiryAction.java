/*
 * A single no-argument action, held by ConnectionManager as its expiry action.
 */
package com.siemens.notifier.connection;

@FunctionalInterface
public interface ExpiryAction {
    void execute();
}
