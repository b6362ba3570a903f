/*
 * Drives a phone screen's toolbar subtitle from whichever connection type ConnectionTypeStore
 * holds. onCreate fetches the manager singletons, and onResume attaches a listener to the local
 * connection, registers the broadcast receiver and reads the state at once. Listener callbacks and
 * broadcasts both end in updateConnectionUiState, which asks the manager of the stored type and
 * writes connected, connecting or disconnected into the subtitle. logout clears the stored type's
 * account, sets the type to NONE and sends the same broadcast, so open screens refresh.
 */
package com.siemens.notifier.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.AccountCleaner;

/**
 * Base of the phone screens: the toolbar, the connection managers of the three connection types,
 * the connected/disconnected bar, the error dialog and the logout of the active connection.
 * It listens to the local connection and to the "CONNECTION_STATUS" broadcast while resumed.
 */
public class BaseConnectionActivity extends AppCompatActivity {

    private static final String TAG = "BaseConnectionActivity";

    protected Toolbar toolbar;
    protected ConnectionTypeStore connectionTypeStore;
    protected EdgeConnectionManager edgeConnectionManager;
    /**
     * Despite its name this is a ConnectionStateHolder. It is asked only whether the local
     * connection is connecting or reconnecting, while localConnection answers isConnected.
     */
    protected ConnectionStateHolder localConnectionManager;
    protected LocalConnectionManager localConnection;
    protected MindSphereConnectionManager mindSphereConnectionManager;
    protected String errorMessage;
    protected AlertDialogHelper errorDialog;

    /**
     * The connection managers report through ConnectionListener: onConnected when the connection
     * is up, onDisconnected when it is lost, onReconnecting when a connection request was
     * cancelled and onLogout when the session ended.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            BaseConnectionActivity.this.onConnected();
        }

        @Override
        public void onReconnecting() {
            onConnectionFailed();
        }

        @Override
        public void onDisconnected() {
            BaseConnectionActivity.this.onDisconnected();
        }

        @Override
        public void onLogout() {
            BaseConnectionActivity.this.onDisconnected();
        }

        @Override
        public void onError(String error) {
            BaseConnectionActivity.this.onError(error);
        }
    };

    /**
     * LocalBroadcastManager delivers this on the main thread. The intent's contents are ignored
     * and the state is simply read again.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionUiState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers get the application context rather than this activity, since they are
        // shared through getInstance beyond this screen's lifetime.
        Context appContext = getApplicationContext();
        connectionTypeStore = new ConnectionTypeStore(appContext);
        edgeConnectionManager = EdgeConnectionManager.getInstance(appContext);
        localConnectionManager = ConnectionStateHolder.getInstance();
        localConnection = LocalConnectionManager.getInstance(appContext);
        mindSphereConnectionManager = MindSphereConnectionManager.getInstance(appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the local connection is given this listener; the edge and MindSphere states are
        // read only when updateConnectionUiState runs.
        localConnection.setListener(connectionListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver,
                new IntentFilter("CONNECTION_STATUS"));
        // Broadcasts sent while paused were not received, so every resume reads the state once
        // directly.
        updateConnectionUiState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
    }

    /**
     * Looks up the toolbar of the layout and sets its title and navigation icon (0 = none). Every
     * caller passes Severity.NONE, which keeps the toolbar's own colours.
     */
    public void initToolbar(String title, int navigationIcon, Severity style) {
        // When the layout has no such toolbar, the field is set to null, and showToolbar and the
        // subtitle updates then do nothing.
        toolbar = findViewById(R.id.title_toolbar_left);
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(title);
        if (navigationIcon != 0) {
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    /**
     * Makes the toolbar set by initToolbar the action bar of the screen.
     */
    public void showToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * On tablets (twoPaneMode) the secondary screens are shown as dialogs.
     */
    public boolean isShownAsDialog() {
        // isShownAsDialog and isTwoPane read the same resource flag, so they always agree.
        return getResources().getBoolean(R.bool.twoPaneMode);
    }

    public boolean isTwoPane() {
        return getResources().getBoolean(R.bool.twoPaneMode);
    }

    /**
     * Shows the state of the active connection; without a connection nothing is shown.
     */
    public void updateConnectionUiState() {
        // A new store is read on every call, so a type changed elsewhere, for instance NONE
        // written by clearSession, is seen at once.
        ConnectionType connectionType = new ConnectionTypeStore(getApplicationContext()).getConnectionType();
        Logger.log(TAG, "updateConnectionUiState " + connectionType);
        // Connected is tested first, so a manager that reports both connected and connecting shows
        // as connected. For example, LOCAL, not connected and with a reconnect active gives the
        // connecting text. For a type that matches none of the three branches no setter runs, and
        // the subtitle keeps its last text.
        if (connectionType == ConnectionType.LOCAL) {
            if (localConnection.isConnected()) {
                setConnectedUiState();
            } else if (localConnectionManager.isConnecting() || localConnectionManager.isReconnectActive()) {
                setReconnectingUiState();
            } else {
                setDisconnectedUiState();
            }
        } else if (connectionType == ConnectionType.EDGE) {
            if (edgeConnectionManager.isConnected()) {
                setConnectedUiState();
            } else if (edgeConnectionManager.isConnecting() || edgeConnectionManager.isUiReconnecting()) {
                setReconnectingUiState();
            } else {
                setDisconnectedUiState();
            }
        } else if (connectionType == ConnectionType.MINDSPHERE) {
            if (mindSphereConnectionManager.isConnected()) {
                setConnectedUiState();
            } else if (mindSphereConnectionManager.isConnecting() || mindSphereConnectionManager.isReconnecting()) {
                setReconnectingUiState();
            } else {
                setDisconnectedUiState();
            }
        }
    }

    public void setConnectedUiState() {
        // A null subtitle clears the text, so the connected state shows no bar text.
        showConnectionBar(null);
    }

    public void setDisconnectedUiState() {
        showConnectionBar(getString(R.string.disconnected));
    }

    public void setReconnectingUiState() {
        showConnectionBar(getString(R.string.connecting));
    }

    private void showConnectionBar(CharSequence text) {
        if (toolbar != null) {
            toolbar.setSubtitle(text);
        }
    }

    public void onConnected() {
        updateConnectionUiState();
    }

    public void onDisconnected() {
        updateConnectionUiState();
    }

    /**
     * A connection request was cancelled before it connected.
     */
    public void onConnectionFailed() {
        updateConnectionUiState();
    }

    public void onError(String error) {
        Logger.log(TAG, "onError " + error);
        updateConnectionUiState();
    }

    public void onEdgeConnected() {
        updateConnectionUiState();
    }

    public void showErrorDialog(String message) {
        // A null message shows nothing and keeps the previous errorMessage.
        if (message == null) {
            return;
        }
        errorMessage = message;
        // The helper is created once per activity and reset on each call before the new message
        // and OK button are set.
        if (errorDialog == null) {
            errorDialog = new AlertDialogHelper(this);
        }
        errorDialog.reset();
        errorDialog.setMessageText(message);
        errorDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    protected void performLogout() {
        logout();
    }

    /**
     * Logs out of the active connection and forgets its type.
     */
    public void logout() {
        Context appContext = getApplicationContext();
        // The type is read before clearSession, which overwrites it with NONE; in the reverse
        // order no branch would match and no account would be cleared.
        ConnectionType connectionType = new ConnectionTypeStore(appContext).getConnectionType();
        AccountCleaner accountCleaner = new AccountCleaner();
        if (connectionType == ConnectionType.LOCAL) {
            accountCleaner.clearLocalAccount(appContext, false);
        } else if (connectionType == ConnectionType.EDGE) {
            accountCleaner.clearEdgeAccount(appContext);
        } else if (connectionType == ConnectionType.MINDSPHERE) {
            accountCleaner.clearMindsphereAccount(appContext);
        }
        clearSession();
        // The broadcast also reaches this activity while it is resumed, so its own subtitle is
        // recomputed after the type has become NONE.
        onLogoutComplete();
    }

    /**
     * Forgets the active connection type.
     */
    public void clearSession() {
        new ConnectionTypeStore(getApplicationContext()).setConnectionType(ConnectionType.NONE);
    }

    /**
     * Tells the open screens that the connection is gone.
     */
    public void onLogoutComplete() {
        // LocalBroadcastManager delivers only inside this process, to the receivers registered at
        // that moment, which here means resumed screens.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CONNECTION_STATUS"));
    }
}
