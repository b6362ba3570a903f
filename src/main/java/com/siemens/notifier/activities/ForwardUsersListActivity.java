/*
 * Lets the wearer pick a user to forward one notification to. onCreate takes the notification from
 * the ForwardedNotification parcel and asks ForwardNotificationListManager for the user list. It
 * passes this activity as the items callback and a connection listener that keeps the adapter's
 * connected flag current. onItemsLoaded either builds the list or closes with an error toast. A
 * tap records the chosen user and the forward time on the matching queue entry, publishes through
 * ForwardNotificationManager, and onDeliveryComplete closes the screen.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.ForwardUsersAdapter;
import com.siemens.notifier.callback.ItemsCallback;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.timeout.ForwardNotificationListManager;
import com.siemens.notifier.connection.timeout.ForwardNotificationManager;
import com.siemens.notifier.connection.timeout.PublishListener;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.StringPair;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.List;

public class ForwardUsersListActivity extends WatchBaseActivity implements PublishListener, ItemsCallback, RetryIntervals {

    Notification notification;

    private RecyclerView recyclerView;
    private RelativeLayout listProgressLayout, forwardingProgressLayout;
    /**
     * In each pair, the first value is the name that is shown and written to the queue entry; the
     * second is the target handed to publish.
     */
    private List<StringPair> users;
    private ForwardUsersAdapter adapter;
    ForwardNotificationManager forwardManager;
    ConnectionListener connectionListener;


    /**
     * A tap runs in this order: show the forwarding spinner and a toast, stamp the time, update
     * the stored entry, then publish with this activity as the listener. The time is in whole
     * seconds; for example, 5,432,100 ms gives 5,432, the unit the detail screen formats. The
     * position must be a valid index into users.
     */
    private ViewClickCallback createItemClickListener() {
        return new ViewClickCallback() {

            @Override
            public void onViewClick(View view, int position) {
                Logger.log("ForwardNotification_Log", "getItemClickListener " + users.get(position).getFirst());
                forwardingProgressLayout.setVisibility(View.VISIBLE);
                ToastUtils.showCenteredToast(getApplicationContext(), getString(R.string.forwarding_to) + " "
                        + users.get(position).getFirst());
                long resolvedDatetimeInSecs = System.currentTimeMillis() / 1000;
                notification.forwardedTime = resolvedDatetimeInSecs;
                forwardManager =  ForwardNotificationManager.getInstance(getApplicationContext());
                updateForwardedEntry(notification.notificationId,notification.severity,
                        users.get(position).getFirst(),resolvedDatetimeInSecs);
                forwardManager.publish(users.get(position).getSecond(), notification, ForwardUsersListActivity.this);
            }
        };
    }


    private void showLoadError() {
        ToastUtils.showCenteredToast(this, getString(R.string.failed_to_load_devices));
    }

    /**
     * Sets the flag only to true; it becomes false only through the connection listener's
     * onDisconnected. It runs after initRecyclerView, which creates the adapter.
     */
    private void syncConnectedState() {
        // mark the adapter as connected when the connection manager is connected
        if (LocalConnectionManager.getInstance(getApplicationContext()).getState() == ConnectionManager.ConnectionState.CONNECTED) {
            adapter.connected = true;
        }
    }

    private ConnectionListener createConnectionListener() {
        return new ConnectionListener() {
            @Override
            public void onDisconnected() {
                Logger.log("ForwardNotification_Log", "conncallback onDisconnected");
                // Null until the list has loaded; onItemsLoaded then reads the state.
                if (adapter != null) {
                    adapter.connected = false;
                }
            }

            @Override
            public void onError(String exceptionString) {
                Logger.log("ForwardNotification_Log", "conncallback onErrpr");
            }

            @Override
            public void onConnected() {
                Logger.log("ForwardNotification_Log", "conncallback onConnected");
                if (adapter != null) {
                    adapter.connected = true;
                }
            }

            @Override
            public void onReconnecting() {
                Logger.log("ForwardNotification_Log", " cancelling  Connection");
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirementsonSessionExpired");
            }
        };
    }

    /**
     * If there is no handler for the severity, or the queue is empty, nothing is updated and the
     * publish still goes ahead.
     */
    private void updateForwardedEntry(String id, Severity severity, String forwardedUserName, long resolvedDatetimeInSecs) {
        NotificationQueue queueHandler = NotificationRouter.handlerFor(severity, getApplicationContext());
        if (queueHandler != null) {
            List<Notification> queue = queueHandler.getSortedQueue();
            if (queue != null && queue.size() > 0) {
                applyForwardTarget(id, forwardedUserName,resolvedDatetimeInSecs, queue);
            }
        }
    }

    /**
     * Only the first entry with the id changes. The user name goes into the description field,
     * which ExpandableActivity shows as the forwarded-to name.
     */
    private void applyForwardTarget(String id, String forwardedUserName, long resolvedDatetimeInSecs, List<Notification> queue) {
        for (int i = 0; i < queue.size(); i++) {
            if (id.equals(queue.get(i).notificationId)) {
                queue.get(i).setDescription(forwardedUserName);
                queue.get(i).forwardedTime = resolvedDatetimeInSecs;
                break;
            }
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.forwardListRecyclerView);
        listProgressLayout = findViewById(R.id.fwdListProgressbarLayout);
        forwardingProgressLayout = findViewById(R.id.fwdingProgressbarLayout);
    }

    /**
     * The list spinner hides either way. A null or empty list counts as a load failure and closes
     * the screen; otherwise the adapter is built before the connected state is applied to it.
     */
    @Override
    public void onItemsLoaded(List<StringPair> userList) {
        Logger.log("ForwardNotification_Log", "onForwardListReceived");
        listProgressLayout.setVisibility(View.GONE);
        if (userList != null && userList.size() > 0) {
            Logger.log("ForwardNotification_Log", "onForwardListReceived list not empty");
            users = userList;
            initRecyclerView();
            syncConnectedState();
        } else {
            Logger.log("ForwardNotification_Log", "onForwardListReceived list empty");
            showLoadError();
            finish();
        }

    }

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    /**
     * With no recycler view, the adapter is never created and stays null.
     */
    public void initRecyclerView() {
        Logger.log("ForwardNotification_Log", "initialize recycler view");
        if (recyclerView != null) {
            adapter = new ForwardUsersAdapter(this, users, createItemClickListener());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A new list manager is created for each request. The items come back through onItemsLoaded
     * and the connection events through the listener kept in connectionListener.
     */
    protected void requestForwardUsersList() {
        Logger.log("ForwardNotification_Log", "requestForwardUsersList");
        connectionListener = createConnectionListener();
        ForwardNotificationListManager fwdUsersManager = new ForwardNotificationListManager(getApplicationContext());
        fwdUsersManager.requestForwardList(this, connectionListener);
    }

    /**
     * Publish callback: hides the forwarding spinner and closes the screen once delivery is
     * reported.
     */
    @Override
    public void onDeliveryComplete() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationPublishCallback deliverycomplete");
        forwardingProgressLayout.setVisibility(View.GONE);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the view
        super.setContentView(R.layout.forward_notification_users_list);
        //retreive data from intentbundle
        Intent intent = getIntent();
        // Without the intent or the extra, notification stays null.
        if(intent!=null){
            Bundle extras = intent.getExtras();
            if(extras!=null){
                notification = extras.getParcelable("ForwardedNotification");
            }

        }
        setAmbientEnabled();
        initViews();
        // The spinner shows until onItemsLoaded hides it.
        listProgressLayout.setVisibility(View.VISIBLE);
        requestForwardUsersList();
        enableNotificationPopup();
    }

    /**
     * method which is called when activity pauses
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

    }

    /**
     * method which is called when activity resumes
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register to receive messages.
        // We are registering an observer to receive Intents  with actions named 'CONNECTION_STATUS'.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        refreshHomeScreen();

    }

}
