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
            int requestType, Object loginModel, Context context,
            EdgeCallback connectionCallback){

        return new EdgeCertificateTask(requestType, loginModel, context, connectionCallback);

    }


    /**
     * Instantiate & returns the EdgeBase obj.
     * @param requestType whether its login, registration etc.
     * @param payload object handed to the created task
     * @param connectionCallback Callback handed to the created task
     * @param context App context
     * @return request type based EdgeServiceBase obj, or null for an unknown request type
     */
    public static EdgeServiceBase createConnection(int requestType, Object payload,
                                                   EdgeCallback connectionCallback, Context context){

        // Codes 6 and 7 and any other unlisted value return null, so callers must check before
        // calling connect(). Code 5 ignores the callback, codes 9 and 10 ignore the payload, and
        // code 4 ignores both.
        switch(requestType){

            case 1:
                return new EdgeBoxLoginTask(payload, connectionCallback, context);
            case 2:
                return new DeviceRegistrationTask(payload, connectionCallback, context);
            case 3:
                return new UcpLoginTask(payload, connectionCallback, context);
            case 4:
            {
                 // Code 4 is obtained through getInstance rather than constructed, unlike every
                 // other code. Repeated requests therefore reach the polling task through that
                 // accessor, not a fresh object.
                 return PollingNotificationTask.getInstance(context);
            }
            case 5: {
                return new SessionNotificationTask(payload, context);
            }
            case 8:
                return new AcceptNotificationTask(payload,connectionCallback, context);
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
