/*
 * Returns the notifier to a fresh state. It drops and resets the local connection, then either
 * deletes the saved connection data or rewrites it with the current watch id. Finally it empties
 * the alert, warning and information queues and cancels the posted notification.
 */
package com.siemens.notifier.util;

import android.content.Context;

import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ExpiryAction;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.notification.NotificationHelper;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;

public class NotifierReset {

    void clearLocalData(Context context) {
        AlertNotificationQueue.getInstance(context).clearAll();
        WarningNotificationQueue.getInstance(context).clearAll();
        InformationNotificationQueue.getInstance(context).clearAll();
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.cancelNotification(-1);
    }

    public void resetNotifier(Context context, boolean deleteConfig) {
        LocalConnectionManager connectionManager = LocalConnectionManager.getInstance(context);
        if(connectionManager!=null)
        {
            // The cast gives the null argument the ExpiryAction type.
            connectionManager.deleteConnection((ExpiryAction) null);
            connectionManager.resetConnection();
        }
        NotifierDataStorage notifierDataStorage=(NotifierDataStorage)DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE",context);
        if(deleteConfig){
            notifierDataStorage.deleteConnectionData();
        }else{
            // With deleteConfig false the record is rewritten from DeviceId's static id, which
            // keeps the same id only if initWatchId has already set it.
            DeviceId.storeWatchId(notifierDataStorage);
        }
        clearLocalData(context);
    }
}
