/*
 * Keeps one short device id in static state shared by all callers. initWatchId must run first: it
 * either creates a fresh id and saves it through the local notifier storage, or loads the id saved
 * there earlier. The other methods then pass that id on to a notifier or edge storage, or read it
 * back. Until it is set they see null, and getDeviceTag returns "device_null".
 */
package com.siemens.notifier.util;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;

import java.io.File;
import java.util.UUID;

public class DeviceId {

    private static String watchId;
    static ServerInfo serverInfo;
    static EdgeCredentials credentials;
    static NotifierDataStorage notifierDataStorage;

    //This method generate and return Unique WatchID
    public static String generateWatchId() {
            UUID uuid = UUID.randomUUID();
            watchId = uuid.toString();
            // A UUID string begins with eight hex digits, so the id is always six hex characters,
            // and two generated ids can still clash.
            watchId = watchId.substring(0, 6);
            return watchId;
    }

    //initialise watchId
    public static void initWatchId(Context ctx){
        File directory = ctx.getFilesDir();
        File file = new File(directory, "NotifierStorage.txt");
        // The file's presence alone decides between a new id and a stored one. If the storage or
        // its stored record is null, watchId keeps whatever value it already had.
        if(!file.exists()) {
            generateWatchId();
            DeviceId.storeWatchId((NotifierDataStorage)DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE",ctx));
        }else{
            notifierDataStorage=(NotifierDataStorage)DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE",ctx);
            ServerInfo storedServerInfo = (notifierDataStorage!=null)?notifierDataStorage.readConnectionData():null;
            if((storedServerInfo!=null)){
                watchId = storedServerInfo.getDeviceId();
            }
        }
    }

    //hand the watch id as edge credentials to the given storage
    public static void sendEdgeData(EdgeDataStorage edgeDataStorage){
        Logger.log("NotifierId", "WatchID before encryption " + watchId);
        // Only the second credential field carries the id; the others are empty strings.
        credentials = new EdgeCredentials("", watchId, "", "", "");
        Logger.log("Connectivity_Log","get NotifierEdgeData "+credentials);
        edgeDataStorage.save(credentials);
    }

    //store the current watch id in the given storage
    public static void storeWatchId(NotifierDataStorage notifierDataStorage){
        Logger.log("NotifierId_Performance","mWatchID Before Encryption  :: "+watchId);
        serverInfo = new ServerInfo("", watchId);
        notifierDataStorage.saveConnectionData(serverInfo);
   }

    public static String getDeviceTag() {
        return "device_" + watchId;
    }

    public static String getWatchId() {
        return watchId;
    }

}
