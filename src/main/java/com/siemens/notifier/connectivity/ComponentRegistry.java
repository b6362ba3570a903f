/*
 * Keeps one shared instance that stores a single reference for each of seven callback and listener
 * roles: battery, Bluetooth, event, doze mode, client, Wi-Fi and edge. Callers store a component
 * with its setter and fetch it with the matching getter. A later set replaces the earlier
 * reference. A getter returns null until its setter has run.
 */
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
     * Created by the first getInstance call. Nothing in this class resets it, so it lives as long
     * as the class stays loaded.
     */
    private static ComponentRegistry instance;
    private StatusListener batteryListener;
    private ActionCallback bluetoothListener;
    private EventCallback eventCallback;
    private BooleanCallback dozeModeListener;
    private ClientListener clientListener;
    private IntCallback wifiListener;
    private EdgeCallback edgeClient;

    /**
     * Lazy creation: the first call builds the registry, and every later call returns that same
     * object with whatever components were set on it.
     */
    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }

    /**
     * Stores the reference as given; passing null clears the role.
     */
    public void setBatteryListener(StatusListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    public void setBluetoothListener(ActionCallback bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void setDozeModeListener(BooleanCallback dozeModeListener) {
        this.dozeModeListener = dozeModeListener;
    }

    public void setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    public void setWifiListener(IntCallback wifiListener) {
        this.wifiListener = wifiListener;
    }

    public void setEdgeClient(EdgeCallback edgeClient) {
        this.edgeClient = edgeClient;
    }

    /**
     * Returns null if setBatteryListener has not been called. Callers such as DemoController check
     * a getter's result for null before using it.
     */
    public StatusListener getBatteryListener() {
        return batteryListener;
    }

    public ClientListener getClientListener() {
        return clientListener;
    }

    public BooleanCallback getDozeModeListener() {
        return dozeModeListener;
    }

    public ActionCallback getBluetoothListener() {
        return bluetoothListener;
    }

    public IntCallback getWifiListener() {
        return wifiListener;
    }

    public EventCallback getEventCallback() {
        return eventCallback;
    }

    public EdgeCallback getEdgeClient() {
        return edgeClient;
    }
}
