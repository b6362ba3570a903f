/*
 * Runs a timed demo. A tick posted on a main-thread Handler creates one notification every 10
 * seconds, rotating through ALERT, WARNING and INFORMATION. Each notification goes into its
 * severity's queue after NotificationRouter makes room, and the registered ClientListener is told
 * about it. After 12 notifications, or when the separate 2-minute timeout fires, stopDemo cancels
 * both timers, releases the wake lock, empties the three queues, resets the counters and
 * broadcasts that the demo ended. The shared state is count and currentType, plus a static wake
 * lock. That lock exists only after getInstance has been called with a non-null context.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.AlertNotification;
import com.siemens.notifier.model.notification.InformationNotification;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.NotificationEvent;
import com.siemens.notifier.model.notification.WarningNotification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.ArrayList;
import java.util.List;

public class DemoController {
    /**
     * Assigned only when getInstance first creates the instance; acquireWakeLock and
     * releaseWakeLock use it without a null check.
     */
    static PowerManager.WakeLock wakeLock;
    private static DemoController instance;
    private static PowerManager powerManager;
    /**
     * Every tickRunnable run, and so every sendDemoNotification it triggers, executes on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // Handler for the main thread.

    private Context context;
    private LocalConnectionManager connectionManager;
    /**
     * Null before the first tick and again after stopDemo, so each new demo begins with ALERT.
     */
    private Severity currentType;
    /**
     * Neither flag is read by the tick or timeout logic; callers set them, and stopDemo sets both
     * to false.
     */
    private boolean running;
    private boolean paused;
    /**
     * Number of demo notifications sent since the last reset. It also supplies each notification's
     * id, and startDemo posts a tick only while it is 0.
     */
    private int count;
    /**
     * A second Handler on the same main looper that carries only timeoutRunnable.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());


    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // count is incremented inside sendDemoNotification, so ticks at 0 s through 110 s send
            // notifications 1 to 12. The tick at 120 s finds count == 12 and stops the demo
            // instead of rescheduling.
            if (count < 12) {
                sendDemoNotification();
                // Reposts this same Runnable; stopTimer's removeCallbacks is what breaks the chain
                // early.
                handler.postDelayed(this, 10000); // run every 10 seconds
            } else {
                stopDemo();
            }
        }
    };
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the demo whatever the current count is.
            stopDemo();
        }
    };

    private DemoController(Context context) {

        // A null context leaves the field null, though getInstance never constructs with null.
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * If no instance exists yet, a null context returns null and creates no wake lock. Once an
     * instance exists, the argument is ignored and the first caller's context is kept.
     */
    public static DemoController getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new DemoController(context);
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Notifier::MyWakelockTag");
                wakeLock.setReferenceCounted(false);
            }

        }
        return instance;
    }

    /**
     * The counter check runs before the add. When the limit is reached, a loaded notification is
     * evicted first, so the new one does not push past the limit. Like a received one, a demo
     * notification starts NEW.
     */
    private void dispatch(Notification n, NotificationQueue q, NotificationCounter c) {
        NotificationRouter.processNextPending(c);
        n.setStatus(NotificationStatus.NEW);
        q.addNotification(n, null, false);
    }

    /**
     * Cycles ALERT → WARNING → INFORMATION → ALERT. Null, and any other severity value, restarts
     * at ALERT.
     */
    private void advanceType() {
        if (currentType != null) {
            if (currentType == Severity.ALERT) {
                currentType = Severity.WARNING;
            } else if (currentType == Severity.WARNING) {
                currentType = Severity.INFORMATION;
            } else {
                currentType = Severity.ALERT;
            }
        } else {
            currentType = Severity.ALERT;
        }
    }

    /**
     * The wake lock is not reference-counted, so one release ends any number of acquires.
     * releaseWakeLock releases only if the lock is held.
     */
    private void acquireWakeLock() {
        // Acquired with no timeout, so it stays held until releaseWakeLock runs.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * count is incremented before the notification is built, so the first call produces id "1"
     * with severity ALERT and the fourth produces id "4" with ALERT again.
     */
    public void sendDemoNotification() {
        count++;
        advanceType();
        List<NotificationEvent> events = new ArrayList<>();
        NotificationEvent demoNotificationEvent = new NotificationEvent("en", "Demo Notification: Here are the three first lines of the information, the rest follows here" + "Demo Notification: Here are the three first lines of the information, the rest follows here" + "Demo Notification: Here are the three first lines of the information, the rest follows here" + "Demo Notification: Here are the three first lines of the information, the rest follows here" + "Demo Notification: Here are the three first lines of the information, the rest follows here");

        events.add(demoNotificationEvent);
        NotificationCounter notificationCounter = NotificationCounter.getInstance();
        Notification demoNotification = null;
        NotificationQueue queue = null;
        // Each branch pairs the notification subclass with the queue singleton of the same
        // severity.
        if (currentType == Severity.ALERT) {
            demoNotification = new AlertNotification(String.valueOf(count), System.currentTimeMillis(), currentType, events, 0, 0, "", "", RetryIntervals.defaultInterval, ConnectionType.LOCAL, "", "", "", null);
            queue = AlertNotificationQueue.getInstance(context);
            dispatch(demoNotification,queue,notificationCounter);
        } else if (currentType == Severity.WARNING) {
            demoNotification = new WarningNotification(String.valueOf(count), java.lang.System.currentTimeMillis(), currentType, events, 0, 0, "", "", RetryIntervals.defaultInterval, ConnectionType.LOCAL, "", "", "", null);
            queue = WarningNotificationQueue.getInstance(context);
            dispatch(demoNotification,queue,notificationCounter);
        } else if (currentType == Severity.INFORMATION) {
            demoNotification = new InformationNotification(String.valueOf(count), java.lang.System.currentTimeMillis(), currentType, events, 0, 0, "", "", RetryIntervals.defaultInterval, ConnectionType.LOCAL, "", "", "", null);
            queue = InformationNotificationQueue.getInstance(context);
            dispatch(demoNotification,queue,notificationCounter);
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }

        ClientListener clientListener = ComponentRegistry.getInstance().getClientListener();
        // The client listener is told only when a notification was actually built.
        if (clientListener != null && demoNotification != null) {
            clientListener.onClientEventAdded(demoNotification);
        }
    }

    /**
     * Reads the count of the controller passed in, not of this one. If called again mid-demo, for
     * example at count 5, it re-acquires the wake lock but posts no second tick, so the tick chain
     * is not doubled.
     */
    public void startDemo(DemoController demo) {
        acquireWakeLock();
        if (demo.getCount() == 0) {
            handler.post(tickRunnable);
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True while either flag is set.
     */
    public boolean isActive() {
        return isRunning() || isPaused();
    }

    /**
     * Resetting count here lets a following startDemo post the first tick again. Pending ticks on
     * the handler are not removed by this method.
     */
    public void clearNotifications() {
        AlertNotificationQueue.getInstance(context).clearAll();
        WarningNotificationQueue.getInstance(context).clearAll();
        InformationNotificationQueue.getInstance(context).clearAll();
        resetCount();

    }

    public int getCount() {
        return count;
    }

    public void resetCount() {
        this.count = 0;
    }

    /**
     * The tick and the timeout are removed first, so neither fires during cleanup. The first stop
     * call that finds the wake lock held releases it.
     */
    public void stopDemo() {

        if (handler != null && timeoutHandler != null) {
            stopTimer();
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            stopTimeout();
        }

        setRunning(false);
        setPaused(false);
        clearNotifications();
        // Clearing the type makes advanceType restart the rotation at ALERT.
        currentType = null;
        // Also resets the app-wide counter, which NotificationRouter checks for the limit.
        NotificationCounter.getInstance().reset();
        // Send the broadcast
        Intent intent = new Intent("SHOW_DEMO_ENDED_POPUP");
        // Sent through the app-local broadcast manager, so only receivers registered for this
        // action inside the app see it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // The connection manager is fetched again on each stop rather than cached from an earlier
        // call.
        connectionManager = LocalConnectionManager.getInstance(context);
        if (connectionManager != null) {
            connectionManager.resetConnection();
            connectionManager.cancelTimeoutTimer();
            connectionManager.updateConnectionStatus();
        }
    }

    /**
     * The wake lock is released here even if the timeout is still posted.
     */
    public void stopTimer() {
        releaseWakeLock();
        // Remove all pending callbacks and messages of the Runnable instance
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * A second call before stopTimeout posts a second copy of timeoutRunnable. removeCallbacks
     * removes every pending copy.
     */
    public void startTimeout() {
        acquireWakeLock();
        timeoutHandler.postDelayed(timeoutRunnable, 120000); // 2 minutes timeout
    }

    public void stopTimeout() {
        releaseWakeLock();
        // Remove all pending callbacks and messages of the Runnable instance
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }
}
