/*
 * Converts between forward-notification JSON and app objects. parseForwardListResponse unwraps a
 * response whose FORWARD_NOTIFICATION_RES value is itself a JSON array held as a string.
 * parseForwardDevices then turns each complete entry into a nickname and short device id pair,
 * leaving out any entry whose id equals DeviceId.getWatchId(). buildForwardNotification goes the
 * other way: it packs a Notification, DeviceId.getDeviceTag() and the session nickname into the
 * object sent to other devices.
 */
package com.siemens.notifier.api;

import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.StringPair;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.util.DeviceId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser to parse forward Notification
 */
public class ForwardNotificationParser implements RetryIntervals {

    /**
     * Entries missing NICK_NAME or UNIQUE_ID are skipped without error, and the kept entries keep
     * the array order.
     */
    private List<StringPair> parseForwardDevices(JSONArray devicesJsonArray) throws JSONException {
        List<StringPair> forwardDevices = new ArrayList<>();

        for (int i = 0; i < devicesJsonArray.length(); i++) {
            JSONObject device_json = devicesJsonArray.getJSONObject(i);
            if (device_json.has("NICK_NAME") && device_json.has("UNIQUE_ID")) {
                Logger.log("ForwardNotification_Log", "ForwardListResponseParser::parseForwardListResponse; keys found");
                // The id kept is the six characters at indexes 7 to 12 of UNIQUE_ID, so a value of
                // length 13 or more is required; a shorter one throws
                // StringIndexOutOfBoundsException, which is not caught here.
                String deviceId = device_json.getString("UNIQUE_ID").substring(7, 13);
                String nickName = device_json.getString("NICK_NAME");
                // Skipping the entry that matches the current watch id means a list holding only
                // this watch yields an empty list.
                if (!deviceId.equals(DeviceId.getWatchId())) {
                    Logger.log("ForwardNotification_Log", "ForwardListResponseParser::parseForwardListResponse; not current device. Hence adding.");
                    forwardDevices.add(new StringPair(nickName, deviceId));
                }
            }
        }

        return forwardDevices;
    }

    public List<StringPair> parseForwardListResponse(String listResponse) throws JSONException {
        Logger.log("ForwardNotification_Log", "ForwardListResponseParser::parseForwardListResponse; listResponse:  " + listResponse);
        List<StringPair> forwardDevices = null;
        // An empty response gives null, not an empty list; a null response throws
        // NullPointerException.
        if (!listResponse.isEmpty()) {
            Logger.log("ForwardNotification_Log", "list response not null");
            JSONObject jsonObject = new JSONObject(listResponse);
            // FORWARD_NOTIFICATION_RES holds array text, so it is read as a string and parsed a
            // second time.
            forwardDevices = parseForwardDevices(new JSONArray(jsonObject.getString("FORWARD_NOTIFICATION_RES")));
        }

        return forwardDevices;
    }

    public JSONObject buildForwardNotification(Notification notification) {
        JSONObject jsonObject = new JSONObject();
        String deviceId = DeviceId.getDeviceTag();

        UserSession userSession = UserSession.getInstance();
        // Without a session the nickname falls back to a single space rather than null.
        String sendNickname = userSession != null ? userSession.getNickName() : " ";


        try {
            long vCurrentTime = System.currentTimeMillis() / 1000;
            // The "id" field carries notificationId. That is the field findMatchingNotification
            // compares against NOTIFICATION_ID.
            jsonObject.put("id", notification.notificationId);
            JSONArray vNotificationEventsList = new JSONArray();
            JSONObject vEventJson = new JSONObject();
            // Only the first event is sent, with its title under the key language and its text
            // under text.
            vEventJson.put("language", notification.events.get(0).getTitle());
            vEventJson.put("text", notification.events.get(0).getText());
            vNotificationEventsList.put(vEventJson);
            jsonObject.put("messages", vNotificationEventsList);
            jsonObject.put("time", notification.timestamp);
            // The type is the enum position of the severity, so reordering that enum changes the
            // value receivers see.
            jsonObject.put("type", notification.severity.ordinal());
            jsonObject.put("state", 1);
            jsonObject.put("IS_FORWARD_NOTIFICATION", 1);
            jsonObject.put("SENDER_DEVICE_ID", deviceId);
            jsonObject.put("SENDER_NICK_NAME", sendNickname);
            jsonObject.put("FORWARDED_TIME", notification.forwardedTime);
            Logger.log("ForwardNotification_Log", "notification.mForwardedTime :: " + notification.forwardedTime);

        } catch (JSONException vE) {
            // On failure the partly filled object is still returned.
            vE.printStackTrace();
        }
        return jsonObject;
    }
}
