/*
 * Lazily created singleton that holds the connection state shown to the user, starting at CONNECT;
 * its predicates test for single states or for groups of them. isReconnectPending also counts
 * RECONNECT, while isReconnectActive counts only RECONNECTING and DISCONNECT_FROM_RECONNECTING.
 */
package com.siemens.notifier.connection;

public class ConnectionStateHolder {

    public enum UiState {
        CONNECT,
        CONNECTING,
        DISCONNECT,
        RECONNECT,
        RECONNECTING,
        DISCONNECT_FROM_CONNECTING,
        DISCONNECT_FROM_RECONNECTING,
        LOADING_ENABLE,
        DELETE
    }

    /**
     * ConnectionManager.resetInstance and updateUiState set this back to CONNECT in their fallback
     * cases.
     */
    private UiState state = UiState.CONNECT;

    private static ConnectionStateHolder instance;

    /**
     * The first call creates the instance and later calls return it, so every caller shares one
     * state.
     */
    public static ConnectionStateHolder getInstance() {
        if (instance == null) {
            instance = new ConnectionStateHolder();
        }
        return instance;
    }

    public void setState(UiState state) {
        this.state = state;
    }

    public UiState getState() {
        return state;
    }

    public boolean isReconnect() {
        return state == UiState.RECONNECT;
    }

    public boolean isReconnecting() {

        return state == UiState.RECONNECTING ;

    }

    public boolean isReconnectPending() {
        return (state == UiState.RECONNECT
                || state == UiState.RECONNECTING
                || state == UiState.DISCONNECT_FROM_RECONNECTING);
    }

    public boolean isReconnectActive() {
        return (state == UiState.RECONNECTING  || state == UiState.DISCONNECT_FROM_RECONNECTING);
    }

    public boolean isConnect() {
        return state == UiState.CONNECT;
    }


    public boolean isDisconnectFromConnecting() {
        return state == UiState.DISCONNECT_FROM_CONNECTING;
    }

    public boolean isDisconnectFromReconnecting() {
        return state == UiState.DISCONNECT_FROM_RECONNECTING;
    }

    public boolean isConnecting() {
        return state == UiState.CONNECTING;
    }

    public boolean isDisconnect() {
        return state == UiState.DISCONNECT;
    }
}
