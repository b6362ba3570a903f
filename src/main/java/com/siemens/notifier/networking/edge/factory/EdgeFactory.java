package com.siemens.notifier.networking.edge.factory;

import android.content.Context;

import com.siemens.notifier.networking.edge.task.EdgeCertificateTask;
import com.siemens.notifier.networking.edge.task.EdgeLogoutTask;
import com.siemens.notifier.networking.edge.task.EdgeBoxLoginTask;
import com.siemens.notifier.networking.edge.task.UcpLoginTask;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.notifications.AcceptNotificationTask;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.networking.edge.notifications.SessionNotificationTask;
import com.siemens.notifier.networking.edge.registration.DeviceRegistrationTask;
import com.siemens.notifier.networking.edge.registration.DeviceUnRegistrationTask;

/**
 *
 *   Factory class used to create objects required for the edge classes.
 *
 */
public final class EdgeFactory {


    /**
     * Creates an EdgeCertificateTask.
     */
    public static EdgeCertificateTask createRequest(
            int protocol, Object eventHandle, Context context,
            EdgeCallback connectionCallback){

        return new EdgeCertificateTask(protocol, eventHandle, context, connectionCallback);

    }


    /**
     * Instantiate & returns the EdgeBase obj.
     * @param requestType whether its login, registration etc.
     * @param eventHandle object handed to the created task
     * @param connectionCallback Callback handed to the created task
     * @param context App context
     * @return request type based EdgeServiceBase obj, or null for an unknown request type
     */
    public static EdgeServiceBase createConnection(int requestType, Object eventHandle,
                                                   EdgeCallback connectionCallback, Context context){

        // Codes 6 and 7 and any other unlisted value return null, so callers must check before
        // calling connect(). Code 5 ignores the callback, codes 9 and 10 ignore eventHandle, and
        // code 4 ignores both.
        switch(requestType){

            case 1:
                return new EdgeBoxLoginTask(eventHandle, connectionCallback, context);
            case 2:
                return new DeviceRegistrationTask(eventHandle, connectionCallback, context);
            case 3:
                return new UcpLoginTask(eventHandle, connectionCallback, context);
            case 4:
            {
                 // Code 4 is obtained through getInstance rather than constructed, unlike every
                 // other code. Repeated requests therefore reach the polling task through that
                 // accessor, not a fresh object.
                 PollingNotificationTask pollingNotificationTask = PollingNotificationTask.getInstance(context);
                 return pollingNotificationTask;
            }
            case 5: {
                return new SessionNotificationTask(eventHandle, context);
            }
            case 8:
                return new AcceptNotificationTask(eventHandle,connectionCallback, context);
            case 9:
                return new DeviceUnRegistrationTask(connectionCallback, context);
            case 10:
                return new EdgeLogoutTask(connectionCallback, context);
            default:
                break;
        }
        return null;
    }
}
