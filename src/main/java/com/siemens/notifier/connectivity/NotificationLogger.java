package com.siemens.notifier.connectivity;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;

import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.util.DeviceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * NotificationLogger is a utility class responsible for logging notification-related data
 * such as sent/received time, delays, battery status, and notification type into a text file.
 */
public class NotificationLogger {

    /**
     * Logs notification details including timestamps, delay analysis, battery level,
     * and current counter into a formatted string and writes it to a file.
     *
     * @param context Activity context used to access services and resources.
     * @param n      The notification object to be logged.
     */
    public static void logNotification(Activity context, Notification n) {
        // The battery capacity is a percentage from 0 to 100.
        Context appContext = context.getApplicationContext();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        String notifyTime = DateTimeUtils.formatDateTimeFull(n.timestamp);
        String receivedTime = sdf.format(n.getReceivedTime());
        int counter = 0;
        NotificationCounter notificationCounter = NotificationCounter.getInstance();
        if (notificationCounter != null) {
            counter = notificationCounter.getCounter();
        }
        Logger.log("logInformationToFile", "newNotification.getmReceivedTime() " + n.getReceivedTime());
        // timestamp is multiplied by 1000, so it is taken as seconds while the received time is in
        // milliseconds. For example, timestamp 1000 and received 1009500 give 9500 ms, 9.5 s, and
        // "Yes;1.5".
        Logger.log("logInformationToFile", "newNotification.mNotifyTime " + n.timestamp * 1000L);

        long timeTakenToReceive = n.getReceivedTime() - (n.timestamp * 1000L);
        Logger.log("logInformationToFile", "timeTakenToReceive : " + timeTakenToReceive);
        // abs keeps diffSeconds positive even when the received time is earlier. The delay check
        // below uses the signed value, so a negative gap counts as "No".
        double diffSeconds = Math.abs(timeTakenToReceive) / 1000.0;
        Logger.log("logInformationToFile", "diffSeconds : " + diffSeconds);

        String isDelay;
        // A delay counts from 8 seconds on
        boolean isDelaySuccess = timeTakenToReceive >= 8000L;
        if (isDelaySuccess) {
            double afterTolerance = diffSeconds - 8.0;
            isDelay = "Yes;" + (afterTolerance);
        } else {
            isDelay = "No;";
        }
        Logger.log("logInformationToFile", "isDelay : " + isDelay);

        // Fields are split by ";" and double spaces. Only the first event is written, so an empty
        // events list throws.
        String stringData = "Id::" + n.notificationId + "  " +
                "Sent_time::" + notifyTime + "  " +
                "Received_Time::" + receivedTime + "  " +
                ";Time_taken_to_receive_from_server_in_seconds" + ";" + diffSeconds + ";" + "  " +
                ";Delay::" + isDelay + "  " +
                "Message::" + n.events.get(0).getText() + "  " +
                "Type::" + n.severity.name() + "  " +
                ";Batterylevel" + ";" + String.valueOf(batLevel) + ";" + "  " +
                ";CurrentNotificationCount" + ";" + counter + ";";

        writeToFile(stringData);
    }


    /**
     * The given text is written as an entry by itself.
     */
    public static void logText(String tag) {
        writeToFile(tag);
    }

    /**
     * Writes the provided string data into a file located at:
     * [external storage]/NFR_Reports/[device_tag]_[yyyy_MM_dd].txt
     *
     * If the folder or file does not exist, they will be created automatically.
     *
     * @param data Text content to write into the file.
     */
    public static void writeToFile(String data) {
        Logger.log("writeDataToFile", "logText : " + data);
        // There is one file per device tag and day, named from the default time zone's date.
        String fileName = DeviceId.getDeviceTag() + "_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt";
        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream fileOutputStreamWriter = null;
        try {
            File subFolder = new File(Environment.getExternalStorageDirectory(), "NFR_Reports");
            if (!subFolder.exists()) {
                boolean mkdirs = subFolder.mkdirs();
                Logger.log("write", "created a log file :: " + mkdirs);
            }
            File file = new File(subFolder, fileName);
            // Append mode makes entries from the same day accumulate in one file.
            fileOutputStreamWriter = new FileOutputStream(file, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStreamWriter, "UTF-8");
            outputStreamWriter.append(data + "\n\n");

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Flush and close failures are only printed, as are write failures, so callers never
            // see an IOException.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outputStreamWriter.close();
                    fileOutputStreamWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
