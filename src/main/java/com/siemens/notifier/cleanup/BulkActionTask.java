/*
 * Wraps a NotificationOverlay bulk action in an AsyncTask so that handleAllNew runs off the main
 * thread. The result step then refreshes the overlay label and notifies the registered
 * EventCallback. The task keeps the context and overlay it was given until it is discarded.
 */
package com.siemens.notifier.cleanup;

import android.content.Context;
import android.os.AsyncTask;

import com.siemens.notifier.callback.EventCallback;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.network.connectivity.NotificationOverlay;

/**
 * Runs the overlay's action on all new notifications (defer or confirm) on a background thread,
 * then updates the label and raises the event callback on the main thread.
 */
public class BulkActionTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    NotificationOverlay overlay;

    public BulkActionTask(Context cxt, NotificationOverlay overlay){
        this.overlay = overlay;
        context = cxt;
    }

    @Override
    protected Void doInBackground(Void... voids) {
         // The task returns nothing; the outcome of the action is visible only through the
         // overlay.
         overlay.handleAllNew();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventCallback eventCallback = ComponentRegistry.getInstance().getEventCallback();
        // Both the label update and the event are skipped when no event callback is registered. The
        // action has already run either way.
        if (eventCallback != null) {
            overlay.getLabel(context, 2, true);
            eventCallback.onEvent();
        }
    }
}
