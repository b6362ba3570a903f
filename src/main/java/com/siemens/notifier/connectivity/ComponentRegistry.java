package com.siemens.notifier.connectivity;

import com.siemens.notifier.callback.ActionCallback;
import com.siemens.notifier.callback.BooleanCallback;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.callback.EventCallback;
import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.callback.StatusListener;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;

/**
 * Central registry that holds the callback and listener components used during
 * Notifier operations. Components are set through the setter methods.
 */

public class ComponentRegistry {

    /**
     * Created on first use. Each getter returns null until its setter has been called.
     */
    private static ComponentRegistry instance;
    private StatusListener stateListener;
    private ActionCallback tokenStore;
    private EventCallback eventBus;
    private BooleanCallback settingsStore;
    private ClientListener clickHandler;
    private IntCallback syncManager;
    private EdgeCallback edgeClient;

    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }

    public void setStateListener(StatusListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setTokenStore(ActionCallback tokenStore) {
        this.tokenStore = tokenStore;
    }

    public void setEventBus(EventCallback eventBus) {
        this.eventBus = eventBus;
    }

    public void setSettingsStore(BooleanCallback settingsStore) {
        this.settingsStore = settingsStore;
    }

    public void setClickHandler(ClientListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setSyncManager(IntCallback syncManager) {
        this.syncManager = syncManager;
    }

    public void setEdgeClient(EdgeCallback edgeClient) {
        this.edgeClient = edgeClient;
    }

    public StatusListener getStateListener() {
        return stateListener;
    }

    /**
     * DemoController reads this for every demo notification and skips the call when it is null.
     */
    public ClientListener getClickHandler() {
        return clickHandler;
    }

    public BooleanCallback getSettingsStore() {
        return settingsStore;
    }

    public ActionCallback getTokenStore() {
        return tokenStore;
    }

    public IntCallback getSyncManager() {
        return syncManager;
    }

    public EventCallback getEventBus() {
        return eventBus;
    }

    public EdgeCallback getEdgeClient() {
        return edgeClient;
    }
}
