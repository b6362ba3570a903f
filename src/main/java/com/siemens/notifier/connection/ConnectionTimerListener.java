/*
 * Receives the tick and finish events that a ConnectionTimer forwards from its countdown.
 */
package com.siemens.notifier.connection;

public interface ConnectionTimerListener {
    void onTimerFinished();
    void onTimerTick(long millisUntilFinished);
}
