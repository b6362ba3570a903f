package com.siemens.notifier.util;

import android.content.Context;

import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ExpiryAction;
import com.siemens.notifier.model.DeviceStore;
import com.siemens.notifier.model.ForwardNotificationQueue;
import com.siemens.notifier.model.WatchNotificationQueue;
import com.siemens.notifier.notification.NotificationHelper;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;

public class NotifierReset {

    void clearLocalData(Context context) {
        ForwardNotificationQueue.getInstance(context).clearAll();
        DeviceStore.getInstance(context).clearAll();
        WatchNotificationQueue.getInstance(context).clearAll();
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.cancelNotification(-1);
    }

    /**
     * Drops the connection, then handles stored config, then clears local queues. With
     * deleteConfig false, the current watch id is saved again so it survives the reset.
     */
    public void resetNotifier(Context context, boolean deleteConfig) {
        LocalConnectionManager connectionManager = LocalConnectionManager.getInstance(context);
        if(connectionManager!=null)
        {
            // The cast selects the ExpiryAction overload of deleteConnection for the null
            // argument.
            connectionManager.deleteConnection((ExpiryAction) null);
            connectionManager.resetConnection();
        }
        // With deleteConfig true, stored connection data is removed and the watch id is not
        // written back.
        NotifierDataStorage notifierDataStorage=(NotifierDataStorage)DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE",context);
        if(deleteConfig){
            notifierDataStorage.deleteConnectionData();
        }else{
            DeviceId.storeWatchId(notifierDataStorage);
        }
        clearLocalData(context);
    }
}
