package com.siemens.notifier.cleanup;

import android.content.Context;
import android.os.AsyncTask;

import com.siemens.notifier.callback.EventCallback;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.network.connectivity.NotificationOverlay;

/**
 * Runs refresh on a background thread, then updates the label and raises the event-bus event on
 * the main thread.
 */
public class ConnectionCleanupTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    NotificationOverlay manager;

    public ConnectionCleanupTask(Context cxt, NotificationOverlay overlay){
        manager = overlay;
        context = cxt;
    }

    @Override
    protected Void doInBackground(Void... voids) {
         manager.refresh();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventCallback eventBus = ComponentRegistry.getInstance().getEventCallback();
        // Both the label update and the event are skipped when no event bus is registered. The
        // refresh has already run either way.
        if (eventBus != null) {
            manager.getLabel(context, 2, true);
            eventBus.onEvent();
        }
    }
}
