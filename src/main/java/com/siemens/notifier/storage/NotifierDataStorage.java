/*
 * Persists the notifier server's IP address and device id as encrypted JSON in the private file
 * NotifierStorage.txt, and decides whether the app is still on the same server. saveConnectionData
 * encrypts and writes the pair, and readConnectionData decrypts it back into a ServerInfo.
 * getIpAddress reads the file again on each call. isOnSameServer takes the server ids and the
 * previous IP from preferences and compares them with the in-memory fields set through the setters
 * and with the stored IP. migrateData re-encrypts data from the older RSA scheme under a newly
 * created key.
 */
package com.siemens.notifier.storage;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifierDataStorage extends DataStorage {

    private Context context = null;
    /**
     * "NONE" is the unset marker these fields start with, and isSameServer tests for it before
     * several of its comparisons.
     */
    private String currentServerId = "NONE", previousServerId = "NONE", previousIp = "NONE";
    private final String className = NotifierDataStorage.class.getName();
    private final String logTag = "LocalDataStorage";

    public NotifierDataStorage(Context context) {
        this.context = context;
        initializeKey();
    }

    /**
     * The parameters come from preferences and hide the fields of the same names, so the fields
     * are read only through the getters. The stored IP comes from getIpAddress at each comparison,
     * so one call can decrypt the file several times.
     */
    private boolean isSameServer(String currentServerId, String previousServerId, String previousIp) {

        boolean isSameServer = true;

        // True when any of four tests holds. First, the preference current id equals the field
        // current id, with both set. Second, the field previous IP equals the stored IP. Third,
        // the preference previous id equals the preference current id while the field previous id
        // is set. Fourth, the preference previous IP equals the stored IP. For example, a
        // preference previous IP equal to the IP read from the file passes the fourth test even
        // when every field is still "NONE".
        if ((currentServerId != null && !getCurrentServerId().equals("NONE") && !currentServerId.equals("NONE") && getCurrentServerId().equals(currentServerId))
                || (!getPreviousIp().equals("NONE") && !"NONE".equals(getIpAddress()) && getPreviousIp().equals(getIpAddress()))
                || (previousServerId != null && !getPreviousServerId().equals("NONE") && previousServerId.equals(currentServerId))
                || (previousIp != null && !"NONE".equals(getIpAddress()) && previousIp.equals(getIpAddress()))) {

            // nothing to do

        } else {
            // This branch is the only place the result becomes false.
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            isSameServer = false;
        }
        Logger.log(logTag, " isSameServer ? " + isSameServer);
        return isSameServer;
    }

    @Override
    public String migrateData(String encryptedData) {
        // Decrypt before deleting "SECRET_KEY", since the old entry is needed to read RSA data.
        String decryptedDataWithRSA = decryptWithRsa(encryptedData);

        Logger.log(className, "Delete Keystore Entry Which has RSA Transformation");
        KeyStoreManager.getInstance().deleteAlias("SECRET_KEY");

        Logger.log(className, "Gonna Create New Key Pair With AES Transformation");
        initializeKey();

        Logger.log(className, "decryptedDataWithRSA " + decryptedDataWithRSA);
        if (decryptedDataWithRSA != null) {
            try {
                JSONObject jsonObject = new JSONObject(decryptedDataWithRSA);
                // getString throws when a key is missing. The catch then skips the save, while the
                // decrypted text is still returned.
                String ipAddress = jsonObject.getString("IP_ADDRESS");
                String deviceId = jsonObject.getString("DEVICE_ID");

                Logger.log(className, "ipAddress " + ipAddress);
                Logger.log(className, "deviceId " + deviceId);

                ServerInfo serverInfo = new ServerInfo(ipAddress, deviceId);
                // Saves again under the key created above, so later reads use the new scheme.
                saveConnectionData(serverInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return decryptedDataWithRSA;
    }

    public void saveConnectionData(Object data) {

        // The cast is outside the try, so an argument of the wrong type throws to the caller. A
        // null argument writes nothing.
        ServerInfo serverInfo = (ServerInfo) data;
        if (serverInfo != null) {

            try {
                File parentDirectory = context.getFilesDir();

                File notifierStorageFile = new File(parentDirectory, "NotifierStorage.txt");
                // The file is removed before encryption, so a null from encrypt leaves no file and
                // readConnectionData then returns null.
                if (notifierStorageFile.exists()) {
                    notifierStorageFile.delete();
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("IP_ADDRESS", serverInfo.getIpAddress());
                jsonObject.put("DEVICE_ID", serverInfo.getDeviceId());

                String encryptedData = encrypt(jsonObject.toString());
                if (encryptedData != null) {
                    FileOutputStream notifierStorageFileOutputStream = context.openFileOutput(
                            "NotifierStorage.txt",
                            Context.MODE_PRIVATE
                    );
                    notifierStorageFileOutputStream.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                    notifierStorageFileOutputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing, when decryption yields null, when a JSON key is
     * missing or when any other exception occurs. Errors are only printed. Synchronized, so
     * concurrent reads on the same instance run one at a time.
     */
    public synchronized ServerInfo readConnectionData() {

        ServerInfo serverInfo = null;
        FileInputStream fileInputStream = null;

        try {

            File parentDirectory = context.getFilesDir();

            File notifierStorageFile = new File(parentDirectory, "NotifierStorage.txt");
            if (notifierStorageFile.exists()) {

                fileInputStream = new FileInputStream(notifierStorageFile);

                // The buffer is sized from the file's length at this moment.
                byte[] data = new byte[(int) notifierStorageFile.length()];
                fileInputStream.read(data);

                String dataToDecrypt = new String(data, StandardCharsets.UTF_8);
                // Uses the inherited decryption, and a null result leaves serverInfo null.
                String decryptedData = decryptStoredData(dataToDecrypt);

                if (decryptedData != null) {
                    JSONObject jsonObject = new JSONObject(decryptedData);
                    String ipAddress = jsonObject.getString("IP_ADDRESS");
                    String deviceId = jsonObject.getString("DEVICE_ID");
                    serverInfo = new ServerInfo(ipAddress, deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Closed in finally, so an opened stream is released even when decryption or parsing
            // fails.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return serverInfo;
    }

    public String getCurrentServerId() {
        return currentServerId;
    }

    public String getPreviousIp() {
        return previousIp;
    }

    public void setCurrentServerId(String currentServerId) {
        this.currentServerId = currentServerId;
    }

    /**
     * Reads and decrypts the file on every call. Returns null whenever readConnectionData does,
     * for example after deleteConnectionData.
     */
    public String getIpAddress() {

        String ipAddress = null;

        ServerInfo serverInfo = readConnectionData();
        if (serverInfo != null) {
            ipAddress = serverInfo.getIpAddress();
        }

        return ipAddress;
    }

    public void setPreviousIp(String previousIp) {
        this.previousIp = previousIp;
    }

    public void setPreviousServerId(String previousServerId) {
        this.previousServerId = previousServerId;
    }

    /**
     * A new PreferenceStore is built on each call, so the latest stored values are read each time.
     */
    public boolean isOnSameServer() {

        PreferenceStore preferenceStore = new PreferenceStore(context);

        // A null from readString reaches isSameServer, whose clauses test these parameters for
        // null.
        String currentServerId = preferenceStore.readString("CURRENT_SERVER_ID_KEY");

        String previousServerId = preferenceStore.readString("PREVIOUS_SERVER_ID_KEY");

        String previousIp = preferenceStore.readString("PREVIOUS_IP_KEY");

        return isSameServer(currentServerId, previousServerId, previousIp);
    }

    public String getPreviousServerId() {
        return previousServerId;
    }

    /**
     * Afterwards getIpAddress returns null, so neither IP test in isSameServer can match until
     * data is saved again.
     */
    public void deleteConnectionData() {

        try {

            File parentDirectory = context.getFilesDir();

            File notifierStorageFile = new File(parentDirectory, "NotifierStorage.txt");
            if (notifierStorageFile.exists()) {
                // delete reports failure through its result rather than by throwing, and that
                // result is only logged.
                boolean deleted = notifierStorageFile.delete();
                Logger.log(logTag, "deleteConnectionData deleted notifierStorageFile ::: " + deleted);

            } else {
                Logger.log(logTag, "deleteConnectionData deleted notifierStorageFile file doesnt not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
