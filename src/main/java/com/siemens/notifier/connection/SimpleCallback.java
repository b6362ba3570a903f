/*
 * Parameterless, result-free action for use as a lambda or method reference.
 */
package com.siemens.notifier.connection;

@FunctionalInterface
public interface SimpleCallback {
    public void execute();
}
