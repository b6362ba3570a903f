/*
 * Processes notification JSON pushed by the server: a batch under "notifications" is sorted by
 * timestamp and each entry is parsed and routed, or a single object is handled through
 * acceptNotification. For each entry in a batch, jsonResponse is replaced by that entry, and the
 * predicates, parsers and state field all read this shared field, so helpers only make sense while
 * it points at the current entry. Parsing sets state, and dispatchNotification uses it to choose
 * between forwarding to the client listener while the app is in the foreground and updating
 * accepted-by-me counts through notifyReceiver. A stored delta id decides how many items are
 * reported through onCode after the batch.
 */
package com.siemens.notifier.networking.notificationhandler

import android.content.Context
import android.util.Log
import com.siemens.notifier.AppResources
import com.siemens.notifier.api.NotificationParser
import com.siemens.notifier.connection.MindSphereConnectionManager
import com.siemens.notifier.connectivity.AppForegroundChecker
import com.siemens.notifier.connectivity.AppInfoHelper
import com.siemens.notifier.connectivity.ComponentRegistry
import com.siemens.notifier.connectivity.Logger
import com.siemens.notifier.connectivity.NotificationRouter
import com.siemens.notifier.connectivity.SessionCleaner
import com.siemens.notifier.model.NotificationCounter
import com.siemens.notifier.model.notification.Notification
import com.siemens.notifier.model.notification.type.NotificationStatus
import com.siemens.notifier.networking.edge.model.auth.EdgeSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Date

class NotificationsHandlingCoroutine {
    private var isAppInForeground = false

    companion object {
        private const val STATE_ACCEPT_STATE_NOTIFICATION = 1
        private const val STATE_ADD_NOTIFICATION = 2
        private const val STATE_UPDATE_NOTIFICATION_ACCEPT_STATE = 3
        private const val NOTIFICATION_ACCEPTED_BY_ME = "ACCEPTED_BY_ME"
    }

    /**
     * 0 until a parse step sets one of the STATE_ constants; it is never reset, so a step that
     * leaves it unset keeps the value from the previous entry.
     */
    private var state = 0
    /**
     * Delta id held before this batch; it is read before the new one is stored, so null or empty
     * means no earlier id was kept.
     */
    private var lastDeltaId: String? = null
    private var notifications: MutableList<JSONObject>  = mutableListOf<JSONObject>()
    private var context: Context? = null
    private var jsonResponse:JSONObject? = null
    /**
     * Receive time passed to parseNotification; handleEdgeNotifications overwrites it with the
     * current time for each entry.
     */
    private var timeStamp:Long = 0

    /**
     * This constructor leaves jsonResponse null, so errorCode and every helper that reads
     * jsonResponse with !! throws NullPointerException on such an instance.
     */
    constructor()
    constructor(context: Context, jsonResponse:JSONObject) {
        this.context = context
        this.jsonResponse = jsonResponse
    }

    constructor(context: Context, jsonResponse: JSONObject, timeStamp:Long) {
        this.context = context
        this.jsonResponse = jsonResponse
        this.timeStamp = timeStamp
    }

    /**
     * Accept single notification
     */
    fun acceptNotification() {
        // fetchNotification sets state to STATE_ADD_NOTIFICATION whenever it returns non-null, so
        // dispatch goes to notifyReceiver; a null result dispatches nothing.
        runBlocking {
            fetchNotification()?.let { notification -> dispatchNotification(notification) }
        }
    }


    fun handleEdgeNotifications() {
        runBlocking {
            var counter = 0
            // The previous id must be read before storeLastDeltaId overwrites the session value,
            // and both this and sortJsonObjects must run before the loop reassigns jsonResponse to
            // individual entries.
            lastDeltaId = loadDeltaId()
            storeLastDeltaId()
            sortJsonObjects()
            Log.e("lastDeltaId...", "$lastDeltaId.......")
            for (newObject in notifications) {
                timeStamp = Date().time
                jsonResponse = newObject

                val isIgnoreNotification = NotificationParser.getInstance().isIgnorable(jsonResponse)
                Logger.log("isAlreadyAccepted", "isIgnoreNotification :: $isIgnoreNotification")
                if (isIgnoreNotification) continue

                // Accepted, clear-time and isUnAccepted entries only need the user status; every
                // other entry goes through the full parse and counts toward counter.
                val notification = if (isAcceptedState() ||
                    hasRemoveUserAndClearTime() ||
                    hasClearTimeOnly() ||
                    isUnAccepted()
                ) {
                    fetchNotification()
                } else {
                    counter += 1
                    processNotificationInBackground()
                }

                // A null result with clearTime set is dropped; otherwise a non-accepted entry is
                // reported to the listener as a status update, and an accepted one gets a second
                // try through the full parse.
                if (notification == null) {
                    if (hasRemoveUserAndClearTime() || hasClearTimeOnly()) continue

                    if (!isAcceptedState()) {
                        val currentStatus = NotificationParser.getInstance().parseUserStatus(jsonResponse)
                        ComponentRegistry.getInstance().getClientListener().onConnectRequest(
                            currentStatus.id, currentStatus.takenOverBy,
                            currentStatus.severity, currentStatus.status, currentStatus.removedBy)
                        continue
                    } else {
                        processNotificationInBackground()?.let { dispatchNotification(it) }
                        continue
                    }
                }
                dispatchNotification(notification)
            }

            // With no earlier delta id the whole batch size is reported; otherwise counter is
            // reported once, on the first reconnection, and the flag is cleared. Example: 5
            // entries, 2 fully parsed, an earlier id present, first reconnection: onCode(2).
            if (notifications.isNotEmpty()) {
                if (lastDeltaId.isNullOrEmpty()) {
                    ComponentRegistry.getInstance().getClientListener()?.onCode(notifications.size)
                } else {
                    val connectionManager = MindSphereConnectionManager.getInstance(context)
                    if (connectionManager.isFirstReconnection && counter > 0) {
                        ComponentRegistry.getInstance().getClientListener()?.onCode(counter)
                        connectionManager.isFirstReconnection = false
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the key is absent.
     */
    val errorCode: Int
        get() = if (jsonResponse!!.has("errorCode")) jsonResponse!!.getInt("errorCode") else 0

    private suspend fun sortJsonObjects() {
        withContext(Dispatchers.Default){
            // A present but empty array leaves an empty list, so the loop does nothing. Without
            // the array the response itself becomes the only entry, but only while the app is in
            // the background; in the foreground the list keeps its previous contents.
            if (jsonResponse!!.has("notifications")) {
                val jsonArray = jsonResponse!!.getJSONArray("notifications")
                notifications = ArrayList<JSONObject>()
                if (jsonArray.length() > 0) {
                    for (i in 0 until jsonArray.length()) {
                        notifications.add(jsonArray.get(i) as JSONObject)
                    }
                    Collections.sort(notifications) { o1, o2 -> compareTimestamps(o1, o2) }
                }
            } else if (jsonResponse != null && !AppForegroundChecker().isAppInForeground(context)) {
                notifications = ArrayList()
                notifications.add(jsonResponse!!)
            }

        }

    }

    /**
     * Compares timestamps as strings, so the order is lexicographic ascending; an entry without a
     * timestamp makes getString throw JSONException out of the sort.
     */
    private fun compareTimestamps(o1: JSONObject, o2: JSONObject): Int =
        o1.getString("timestamp").compareTo(o2.getString("timestamp"))

    /**
     * A JSONException from parsing is printed and turned into a null result; the work runs on
     * Dispatchers.Default while the caller blocks in runBlocking.
     */
    private suspend fun processNotificationInBackground()  =
        withContext(Dispatchers.Default){
            var notification: Notification? = null
            try {
                notification = fetchAndApplyNotification()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            notification
        }

    private fun dispatchNotification(notification: Notification) {
        // Accept and update states forward only while the app is in the foreground, otherwise the
        // notification is dropped; the add state updates counters and reports status; state 0 only
        // logs.
        when (state) {
            STATE_ACCEPT_STATE_NOTIFICATION, STATE_UPDATE_NOTIFICATION_ACCEPT_STATE -> {
                isAppInForeground = AppForegroundChecker().isAppInForeground(context)
                if (isAppInForeground) {
                    forwardNotification(notification)
                }
            }
            STATE_ADD_NOTIFICATION -> notifyReceiver(notification)
            else -> {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements")
            }
        }
    }

    private fun notifyReceiver(notification: Notification) {
        // Adjusts the accepted-by-me count of the handler for this severity: own notifications
        // that are DELETED or RESOLVED decrement it, other own statuses increment it, and a NEW
        // notification not taken over as ACCEPTED_BY_ME decrements it.
        val notificationQueue = NotificationRouter.handlerFor(notification.severity, null)
        if (notification.takenOverBy != null && notification.takenOverBy == NOTIFICATION_ACCEPTED_BY_ME) {
            if (notification.status == NotificationStatus.DELETED || notification.status == NotificationStatus.RESOLVED) {
                notificationQueue?.decrementAcceptedByMe()
            } else {
                notificationQueue?.incrementAcceptedByMe()
            }
        } else {
            if (notification.status == NotificationStatus.NEW && notificationQueue != null) {
                notificationQueue.decrementAcceptedByMe()
            }
        }
        ComponentRegistry.getInstance().getClientListener().onConnectRequest(
            notification.id, notification.takenOverBy, notification.severity,
            notification.status, notification.removedBy
        )
    }

    private fun forwardNotification(notification: Notification?) {
        val clickHandler = ComponentRegistry.getInstance().getClientListener()
        if (clickHandler != null && notification != null) {
            clickHandler.onClientEventAdded(notification)
        }
    }

    private fun fetchNotification(): Notification? {
        // State changes only on a non-null result, so a null result keeps the previous state.
        val notification = NotificationParser.getInstance().parseUserStatus(jsonResponse)
        if (notification != null) {
           state = STATE_ADD_NOTIFICATION
        }
        return notification
    }

    @Throws(JSONException::class)
    private fun fetchAndApplyNotification(): Notification? {
        val parser = NotificationParser.getInstance()
        // The early return for an already queued entry happens inside this assignment, so state
        // keeps its previous value in that case.
        state = if (isAcceptedState()) {
            STATE_UPDATE_NOTIFICATION_ACCEPT_STATE
        } else {
            val cleaner = SessionCleaner()
            val queue = cleaner.findQueue(jsonResponse!!, context)
            if (cleaner.isQueued(jsonResponse!!, queue)) {
                return null
            }
            STATE_ACCEPT_STATE_NOTIFICATION
        }
        val notification = parser.parseNotification(jsonResponse!!, timeStamp, context) ?: return null
        val counter = NotificationCounter.getInstance()
        val className = AppInfoHelper.getInstance(context).getAppClassName()
        // For the watch application class, processNextPending runs with the shared counter before
        // this notification is added to its severity handler.
        if (className == context!!.resources.getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS)) {
            NotificationRouter.processNextPending(counter)
        }
        NotificationRouter.handlerFor(notification.severity, null)
            .addNotification(notification, null, isAcceptedState())
        return notification
    }

    /**
     * Any acceptState value other than the exact string "false" counts as accepted, for example
     * "true" or "no".
     */
    private fun isAcceptedState() =
        jsonResponse!!.has("acceptState") && !jsonResponse!!.getString("acceptState")
            .equals("false")

    /**
     * Both this and hasClearTimeOnly need a clearTime, so together they mean clearTime is present,
     * split by removeUser. Example: clearTime "x" with removeUser "null" matches only
     * hasClearTimeOnly.
     */
    private fun hasRemoveUserAndClearTime() = getRemoveUser() != null && getClearTime() != null

    private fun hasClearTimeOnly() = getRemoveUser() == null && getClearTime() != null

    // A literal "null" string is treated as absent
    private fun getRemoveUser(): String? {
        val removeUser = if (jsonResponse!!.has("removeUser")) jsonResponse!!.getString("removeUser")
        else null
        return if (removeUser == "null") null else removeUser
    }

    private fun getClearTime(): String? {
        val clearTime = if (jsonResponse!!.has("clearTime")) jsonResponse!!.getString("clearTime")
        else null
        return if (clearTime == "null") null else clearTime
    }

    private fun storeLastDeltaId(){
        if (jsonResponse!!.has("lastDeltaId")) {
            val lastDeltaId = jsonResponse!!.getString("lastDeltaId")
            Logger.log("EdgeNotificationHandlingCoroutine", "last delta id :: $lastDeltaId")
            saveDeltaId(lastDeltaId)
        }
    }

    /**
     * The delta id is kept in the session's accessToken field, which saveDeltaId overwrites.
     */
    private fun loadDeltaId() = EdgeSession.getInstance().accessToken

    private fun saveDeltaId(deltaId:String) {
        EdgeSession.getInstance().accessToken = deltaId
    }

    private fun isUnAccepted() = NotificationParser.getInstance().isAcceptedByMe(jsonResponse)
}
