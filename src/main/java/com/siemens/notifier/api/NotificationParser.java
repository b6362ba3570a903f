/*
 * Turns JSON notification messages into Notification objects and applies later status messages to
 * notifications already held in the severity queues that NotificationRouter.handlerFor returns.
 * parseNotification reads each field through the small parse helpers, lets createNotification pick
 * the concrete class by type id, and then stamps the received time and UNREAD. parseUserStatus
 * reads the accept, remove and clear fields and hands them to updateNotification, which finds the
 * queued notification by id, adjusts the queue counters and rewrites its status. isIgnorable and
 * isAcceptedByMe use the same id lookup to compare an incoming message with the ACCEPTED_BY_ME
 * marker on the stored copy. The string helpers treat a missing key and the text null alike, as
 * absent.
 */
package com.siemens.notifier.api;

import android.content.Context;
import android.util.Log;

import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.AlertNotification;
import com.siemens.notifier.model.notification.InformationNotification;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.NotificationEvent;
import com.siemens.notifier.model.notification.WarningNotification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.ReadState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser implements RetryIntervals {
	private static final String TAG = "NotificationParser";

	private static NotificationParser instance;

	private NotificationParser() {

	}

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static NotificationParser getInstance()
	{
		if(instance == null) {
			instance = new NotificationParser();
		}
		return instance;
	}

	/**
	 * parseNotification passes this stored name to ConnectionType.valueOf, which throws
	 * IllegalArgumentException if it is not one of the constant names.
	 */
	private String readConnectionType(Context c) {
		return new NotifierPreferences(c).getString("ACTIVE_CONNECTION_TYPE");
	}	

	/**
	 * Reads the current status, so it must run before any status setter. The unviewed count drops
	 * only when the status is not DEFERED, ACCEPTED, DELETED or RESOLVED. The pending count drops
	 * unless the status is ACCEPTED, DELETED or RESOLVED.
	 */
	private void applyStatusChange(NotificationQueue nq, Notification notification){
		if(notification.getStatus() != NotificationStatus.DEFERED &&
				notification.getStatus() != NotificationStatus.ACCEPTED &&
				notification.getStatus() != NotificationStatus.DELETED &&
				notification.getStatus() != NotificationStatus.RESOLVED
				){
			nq.decrementUnviewedCount();
		}
		if(notification.getStatus() != NotificationStatus.ACCEPTED &&
				notification.getStatus() != NotificationStatus.DELETED &&
				notification.getStatus() != NotificationStatus.RESOLVED){
			nq.decrementPendingCount();    		
		}
	}

	/**
	 * A non-null acceptor marks the notification ACCEPTED with that time. A null acceptor resets
	 * the accept time, the taker and the status to NEW, so a status message with no acceptor
	 * reopens the notification unless a later resolve or remove overrides it.
	 */
	private void acceptNotification(String acceptedBy, long acceptedTime, Notification notification){		
		if(acceptedBy != null){
			notification.setAcceptTime(acceptedTime);
			notification.setTakenOverBy(acceptedBy);
			notification.setStatus(NotificationStatus.ACCEPTED);
		}else{
			notification.setAcceptTime(0);
			notification.setTakenOverBy(null);	
			notification.setStatus(NotificationStatus.NEW);        	
		}
	}

	/**
	 * Changes nothing when no remover is given, so the status left by the earlier steps stays.
	 */
	private void removeNotification(String removedBy, Notification notification){
		if(removedBy != null){
			notification.setStatus(NotificationStatus.DELETED);
			notification.setRemovedBy(removedBy);    
		}
	}

	private void resolveNotification(boolean isResolved, Notification notification){
		if(isResolved){
			notification.setStatus(NotificationStatus.RESOLVED);    
		}
	}

	/**
	 * A missing key yields 0, which toSeverity maps to INFORMATION but createNotification turns
	 * into null. A non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	private int parseNotificationTypeId(final JSONObject object) throws JSONException{
		int type = 0;
		if(object.has("notificationTypeId")) {
			String typeString = object.getString("notificationTypeId");
			type = Integer.parseInt(typeString); 
		}

		return type;
	}

	/**
	 * Maps 1 to ALERT and 2 to WARNING; every other id, including 0 and 3, gives INFORMATION.
	 */
	public Severity toSeverity(int notificationTypeId) {
		Severity severity;

		if (notificationTypeId == 1) {
			severity = Severity.ALERT;
		} else if (notificationTypeId == 2) {
			severity = Severity.WARNING;
		} else {
			severity = Severity.INFORMATION;
		}

		return severity;
	}

	/**
	 * Only type ids 1 to 3 build a notification; any other id returns null. New notifications get
	 * sortcriteria -1, a null source name, an empty description and forwarded time 0.
	 */
	public Notification createNotification(int notificationTypeId, String notificationId, long timestamp,
			List<NotificationEvent> events, long acceptedTime, String acceptedBy, boolean isResolved, ConnectionType connectionType, String notificationSource, String notificationConfigurationId,String assetId, ArrayList<Integer> notificationGroupId) {
		Notification notification = null;

		// Ids outside 1 to 3 leave notification null, and both branches below then return null.
		switch (notificationTypeId) {
		case 1:
			notification = new AlertNotification(notificationId, timestamp, Severity.ALERT,
					events, acceptedTime,-1,null,"",0L, connectionType , notificationSource,notificationConfigurationId,assetId,notificationGroupId);
			break;
		case 2:
			notification = new WarningNotification(notificationId, timestamp, Severity.WARNING,
					events, acceptedTime,-1,null,"",0L, connectionType , notificationSource,notificationConfigurationId,assetId,notificationGroupId);
			break;
		case 3:
			notification = new InformationNotification(notificationId, timestamp, Severity.INFORMATION,
					events, acceptedTime,-1,null,"",0L, connectionType , notificationSource,notificationConfigurationId,assetId,notificationGroupId);
			break;
		}

		// For a resolved message the notification takes acceptedBy as taker and becomes ACCEPTED,
		// but only if a queue exists for its severity; otherwise null is returned.
		if(isResolved){

			Severity severity = toSeverity(notificationTypeId);	
			if(severity == null){
				return null;
			}
			NotificationQueue nq = NotificationRouter.handlerFor(severity, null);

			if(nq == null){
				return null;
			}    		

			if(notification != null){
				notification.setTakenOverBy(acceptedBy);
				notification.setStatus(NotificationStatus.ACCEPTED);
			} else {
				return null;
			}

		}else{
			if(notification == null){
				return notification;
			}
			// Unresolved messages always start as NEW, whatever acceptedBy holds.
			notification.setStatus(NotificationStatus.NEW);
		}
		return notification;
	}

	/**
	 * Searches the severity queue linearly and updates only the first notification whose id
	 * matches. It returns null when the id, the queue, the list or a match is missing.
	 */
	protected Notification updateNotification(String notificationId, String acceptUser, int notificationTypeId, long acceptTime, String removeUser, boolean isResolved,ArrayList<Integer> groups){
		if(notificationId == null){
			return null;
		}

		Severity severity = toSeverity(notificationTypeId);
		if(severity == null){
			return null;
		}
		NotificationQueue nq = NotificationRouter.handlerFor(severity, null);

		if(nq == null){
			return null;
		}

		List<Notification> nlist = nq.getSortedQueue();

		if(nlist == null) {
			return null;
		}

		for(Notification notification : nlist) {

			if(notification.notificationId.equals(notificationId)){
				// The counters change only when the message accepts, resolves or removes; a bare
				// reset to NEW leaves them as they are.
				if(acceptUser != null || isResolved || removeUser != null){    		
					applyStatusChange(nq, notification);    
				}
				// Each later setter overwrites the status, so remove beats resolve and resolve
				// beats accept. Example: acceptUser set, isResolved true and removeUser null end
				// as RESOLVED, with the acceptor still stored as taker.
				acceptNotification(acceptUser, acceptTime, notification);    	
				resolveNotification(isResolved, notification);
				removeNotification(removeUser, notification);
				return notification;
			}           
		}
		return null;
	}


	/**
	 * Returns null for a null object or an unsupported type id. A JSONException from a malformed
	 * field propagates to the caller.
	 */
	public Notification parseNotification(final JSONObject object, long receivedTime, Context context) throws JSONException {
		if(object == null) {
			return null;
		}
		String notificationId = parseNotificationId(object);		
		long timestamp = parseTimestamp(object);
		List<NotificationEvent> events = parseEvents(object);

		int notificationTypeId = parseNotificationTypeId(object);
		long acceptedTime = parseAcceptTime(object);
		String acceptedBy = parseAcceptUser(object);
		boolean isResolved = parseAcceptState(object);
		String notificationSource = parseNotificationSource(object);
		String notificationConfigurationId = parseConfigurationId(object);
		String assetId = parseAssetId(object);
		ArrayList<Integer> notificationGroupId = parseGroups(object);
		Logger.log("GROUPS ","notificationGroupId in parser "+notificationGroupId);
		Notification notification = createNotification(notificationTypeId, notificationId, timestamp, events, acceptedTime,
				acceptedBy, isResolved, ConnectionType.valueOf(readConnectionType(context)), notificationSource, notificationConfigurationId,assetId,
				notificationGroupId);

		// Received time and UNREAD are set only here, so direct callers of createNotification get
		// neither.
		if(notification != null){
			notification.setReceivedTime(receivedTime);
			notification.setReadState(ReadState.UNREAD);
		}

		return notification;
	}

	/**
	 * Returns null, not an empty list, when eventText is absent; otherwise it returns a
	 * one-element list whose event has an empty title.
	 */
	protected List<NotificationEvent> parseEvents(final JSONObject object) throws JSONException {
		NotificationEvent event = null;
		List<NotificationEvent> events = null;
		if(object.has("eventText")) {
			String text = object.getString("eventText");
			event = new NotificationEvent("", text);
			events = new ArrayList<NotificationEvent>();
			events.add(event);
		}
		return events;
	}

	/**
	 * A missing timestamp gives 0; a present one is converted by
	 * DateTimeUtils.parseUtcToEpochSeconds.
	 */
	protected long parseTimestamp(final JSONObject object) throws JSONException {
		return (object.has("timestamp")) ? DateTimeUtils.parseUtcToEpochSeconds(object.getString("timestamp")) : 0;	
	}

	protected String parseNotificationId(final JSONObject object) throws JSONException  {
		return (object.has("notificationId")) ? object.getString("notificationId") : null;
	}

	protected String parseConfigurationId(final JSONObject object) throws JSONException {
		return (object.has("notificationConfigurationId")) ? object.getString("notificationConfigurationId") : null;
	}

	/**
	 * The literal text null counts as absent, so a JSON null accept user reads as no acceptor.
	 */
	protected String parseAcceptUser(final JSONObject object) throws JSONException {
		String acceptedUser = (object.has("acceptUser")) ? object.getString("acceptUser") : null;
		if (acceptedUser != null && acceptedUser.equals("null")) {
			acceptedUser = null;
		}
		return acceptedUser;
	}

	protected String parseNotificationSource(final JSONObject object) throws JSONException {
		String notificationSource = (object.has("notificationSource")) ? object.getString("notificationSource") : null;
		if (notificationSource != null && notificationSource.equals("null")) {
			notificationSource = null;
		}
		return notificationSource;
	}

	/**
	 * A missing key and the text null both give 0.
	 */
	protected long parseAcceptTime(final JSONObject object) throws JSONException {
		return (object.has("acceptTime") && !object.getString("acceptTime").equals("null")) ? DateTimeUtils.parseUtcToEpochSeconds(object.getString("acceptTime")) : 0;
	}

	/**
	 * Any present value except the exact text false counts as resolved; for example, true and
	 * False both give true.
	 */
	protected boolean parseAcceptState(final JSONObject object) throws JSONException {
		String acceptState = (object.has("acceptState")) ? object.getString("acceptState") : null;
		return (acceptState != null && !acceptState.equals("false")) ? true : false;
	}

	protected String parseRemoveUser(final JSONObject object) throws JSONException {
		String removeUser = (object.has("removeUser")) ? object.getString("removeUser") : null;

		if (removeUser != null && removeUser.equals("null")) {
			removeUser = null;
		}

		return removeUser;
	}


	protected String parseClearTime(final JSONObject object) throws JSONException {
		String clearTime = (object.has("clearTime")) ? object.getString("clearTime") : null;

		if (clearTime != null && clearTime.equals("null")) {
			clearTime = null;
		}

		return clearTime;
	}

	/**
	 * A message counts as cleared when it has a clear time and names no remover. Example:
	 * clearTime set and removeUser null gives true, while adding a removeUser gives false.
	 */
	protected boolean isCleared(final JSONObject object) throws JSONException {
		return (parseClearTime(object) != null && parseRemoveUser(object) == null) ? true : false;
	}

	protected String parseAssetId(final JSONObject object) throws JSONException {
		String assetId = (object.has("assetId")) ? object.getString("assetId") : null;
		if (assetId != null && assetId.equals("null")) {
			assetId = null;
		}
		return assetId;
	}


	/**
	 * isCleared becomes the resolved flag of updateNotification, so a clear turns the stored
	 * notification RESOLVED. When a remover is also given, the message is not cleared and the
	 * notification becomes DELETED.
	 */
	public Notification parseUserStatus(final JSONObject object) throws JSONException {
		if(object == null) {
			return null;
		}
		String notificationId = parseNotificationId(object); 
		String acceptUser = parseAcceptUser(object);
		int notificationTypeId = parseNotificationTypeId(object);

		long acceptTime = parseAcceptTime(object);
		String removeUser = parseRemoveUser(object);
		boolean isCleared = isCleared(object);
		ArrayList<Integer> groups = parseGroups(object);
		Logger.log("GROUPS ", " userGroupStatus "+groups);

		return updateNotification(notificationId, acceptUser, notificationTypeId, acceptTime, removeUser, isCleared,groups);
	}


	/**
	 * Returns true only when the stored copy with the same id has ACCEPTED_BY_ME as taker and the
	 * message names an acceptor, no remover and no clear. A JSONException is printed and gives
	 * false.
	 */
	public synchronized boolean isIgnorable(final JSONObject object) {

		Boolean isIgnore = false;
		try {
			String notificationId = parseNotificationId(object);
			if(notificationId == null){
				return isIgnore;
			}

			int notificationTypeId = parseNotificationTypeId(object);
			Severity notificationType = toSeverity(notificationTypeId);
			if(notificationType == null){
				return isIgnore;
			}
			NotificationQueue nq =  NotificationRouter.handlerFor(notificationType, null);

			if(nq == null) {
				return isIgnore;
			}
			List<Notification> nlist = nq.getSortedQueue();
			if(nlist == null) {
				return isIgnore;
			}
			for(Notification matchedNotification : nlist) {
				if (matchedNotification.notificationId.equals(notificationId)){
					Log.d(TAG, "notificationID "+notificationId);
					Log.d(TAG, "Matched Notification "+matchedNotification.toString());
					String removedBy = parseRemoveUser(object);
					boolean resolvedStatus = isCleared(object);
					Log.d(TAG, "removedBy "+removedBy);
					Log.d(TAG, "removedBy "+ (removedBy == null));
					Log.d(TAG, "resolvedStatus "+ (!resolvedStatus));
					Log.d(TAG, "notification.getmTakenOverBy() "+matchedNotification.getTakenOverBy());
					Log.d(TAG, "getAcceptedBy "+ parseAcceptUser(object));
					Log.d(TAG, "getAcceptedTime "+ parseAcceptTime(object));
					// A message with no acceptor, for a notification that someone has taken over,
					// stops the search and returns false at once, even if later entries share the
					// id.
					if (parseAcceptUser(object) == null && matchedNotification.getTakenOverBy()!=null)
						return false;
					// Example: stored taker ACCEPTED_BY_ME, with an acceptUser and no removeUser
					// or clearTime in the message, gives true; adding a clearTime alone makes it
					// false.
					isIgnore = (matchedNotification.getTakenOverBy()!=null && matchedNotification.getTakenOverBy().equals("ACCEPTED_BY_ME") && removedBy == null && !resolvedStatus);
					Log.d(TAG, "isIgnore "+isIgnore);
					if(isIgnore)return isIgnore;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return isIgnore;
	}

	/**
	 * True when the message carries no acceptor while the stored copy is ACCEPTED with
	 * ACCEPTED_BY_ME as taker, which is a case isIgnorable answers with false. A null object, a
	 * missing id, a missing queue or list, or a JSONException gives false.
	 */
	public Boolean isAcceptedByMe(final JSONObject object) {
		Boolean isAccepted = false;
		if(object == null) {
			return isAccepted;
		}
		try {
			String notificationId = parseNotificationId(object);
			if(notificationId == null){
				return isAccepted;
			}
			int notificationTypeId = parseNotificationTypeId(object);
			Severity notificationType = toSeverity(notificationTypeId);
			if(notificationType == null){
				return isAccepted;
			}
			NotificationQueue nq =  NotificationRouter.handlerFor(notificationType, null);

			if(nq == null) {
				return isAccepted;
			}
			List<Notification> nlist = nq.getSortedQueue();
			if(nlist == null) {
				return isAccepted;
			}
			for(Notification notification : nlist) {

				if (notification.notificationId.equals(notificationId)){
					NotificationStatus status = notification.getStatus();
					if ((parseAcceptUser(object) == null && notification.getTakenOverBy() != null && notification.getTakenOverBy().equals("ACCEPTED_BY_ME") && status.equals(NotificationStatus.ACCEPTED))) {
						isAccepted = true;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isAccepted;
	}

	/**
	 * A missing groups key gives null and an empty array gives an empty list. Each entry goes
	 * through JSONArray.getInt, which throws JSONException when the entry cannot be read as a
	 * number.
	 */
	public ArrayList<Integer> parseGroups(final JSONObject object) throws JSONException{
		ArrayList<Integer>arrayList = null;
		if(object.has("groups")){
			arrayList = new ArrayList<>();
			JSONArray jsonArray = object.getJSONArray("groups");
			Logger.log("GROUPS ", " in parser jsonArray "+jsonArray);
			for (int i = 0 ; i < jsonArray.length() ; i++){
				int group = jsonArray.getInt(i);
				arrayList.add(group);
				Logger.log("GROUPS ", " in parser groupId1 "+group);
			}
		}
		return arrayList;
	}
}
