/*
 * Shared base for the Edge Box and UCP login tasks. It holds the login model and callback, and
 * after a subclass logs in successfully it saves the new session with the credentials and starts
 * device registration. connect here only logs; the subclasses send the real request. The edge type
 * and the UCP_LATEST_API_LOGIN flag decide which login model class saveSession expects.
 */
package com.siemens.notifier.networking.edge.task;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.request.DeviceRegistrationModel;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;

/**
 * A class which does the task of performing the login operation.
 */
public class EdgeLoginTask extends EdgeServiceBase {

    private String tag = EdgeLoginTask.class.getName();
    /**
     * Its runtime class must be EdgeLoginModel for Edge Box or when the flag is set, and
     * UcpEdgeLoginModel otherwise; if not, the casts in saveSession fail.
     */
    protected Object loginModel;
    private EdgeCallback callback;

    /**
     * The constructor creates the login request.
     */
    public EdgeLoginTask(Object loginModel, EdgeCallback callback, Context context) {
        super(context);
        this.loginModel = loginModel;
        this.callback = callback;

    }

    /**
     * The login call is made by the sub classes.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    @Override
    public void connect() {
       Logger.log("SonarQube_Log","The method implementation is specific to the sub classes");
    }

    /**
     * Store the session details to maintain the session active .
     */
    protected void saveSession(String sessionId) {
        String edgeType = getEdgeType();
        PreferenceStore preferenceStore = new PreferenceStore(context);
        boolean isUcpLatestApi = preferenceStore.readBoolean("UCP_LATEST_API_LOGIN");
        String userName, password;

        // Example: after UcpLoginTask's 404 retry the flag is true and the task holds an
        // EdgeLoginModel, so this branch reads its username and password.
        if (edgeType.equals("Edge Box") || isUcpLatestApi) {
            EdgeLoginModel edgeLoginModel = (EdgeLoginModel) loginModel;
            userName =  edgeLoginModel.getUsername();
            password =  edgeLoginModel.getPassword();
        }else {
            UcpEdgeLoginModel ucpLoginModel=(UcpEdgeLoginModel)loginModel;
            userName= ucpLoginModel.getUcpUsername();
            password= ucpLoginModel.getUcpPassword();
        }

        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials edgeCredentials=null;
        if (edgeDataStorage != null) {
            edgeCredentials = edgeDataStorage.load();
        }
        // Only updates credentials that already exist: host and device id are kept from storage,
        // while user name, password and session id are replaced. If nothing is stored, the session
        // is not saved.
        if (edgeCredentials != null) {
            String host = edgeCredentials.getIpAddress();
            String deviceId = edgeCredentials.getDeviceId();
            EdgeCredentials sessionEdgeCredentials=new EdgeCredentials(host, deviceId, userName, password, sessionId);
            edgeDataStorage.save(sessionEdgeCredentials);
        }
    }




    /**
     * This class has no endpoint of its own; subclasses supply the real URL.
     */
    @Override
    public String getBaseUrl() {
        return null;
    }

    /**
     * Uses getStoredDeviceId as the id and getDeviceModel as the name. The registration task gets
     * this task's callback, so its results reach the same caller.
     */
    protected void registerDevice() {
        String deviceId = getStoredDeviceId();
        String deviceName = getDeviceModel();
        Logger.log(tag, "device Id is ::: " + deviceId + " and device name is ::: " + deviceName);
        // 2: device registration request
        EdgeFactory.createConnection(2,
                        new DeviceRegistrationModel(deviceName, deviceId), callback, context).connect();
    }

}
