/*
 * Keeps one set of edge connection credentials in an encrypted JSON file in the app files
 * directory. The file name comes from the EDGE_TYPE preference, and save, load and delete do
 * nothing when that preference is unset. save serialises the credentials, encrypts them through
 * the DataStorage base and replaces the file, and load reads them back through parseCredentials.
 * migrateData converts RSA-encrypted data by decrypting it, recreating the key and saving it
 * again.
 */
package com.siemens.notifier.storage;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.NotifierPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeDataStorage extends DataStorage {
    private Context context;
    private final String tag = EdgeDataStorage.class.getName();

    public EdgeDataStorage(Context context) {
        this.context = context;
        initializeKey();
    }


    /**
     * Returns null when decryptStoredData gives null; a missing field throws JSONException, which
     * load catches and prints.
     */
    private EdgeCredentials parseCredentials(byte[] data) throws JSONException {
        String dataString = new String(data, StandardCharsets.UTF_8);
        String decryptedData = decryptStoredData(dataString);
        if (decryptedData != null) {
            JSONObject jsonObject = new JSONObject(decryptedData);
            String edgeIpAddress = jsonObject.getString("EDGE_IP_ADDRESS");
            String edgeWatchId = jsonObject.getString("DEVICE_ID");
            String edgeUserName = jsonObject.getString("EDGE_USER_NAME");
            String edgePassword = jsonObject.getString("EDGE_PASSWORD");
            String edgeAuthToken = jsonObject.getString("EDGE_AUTH_TOKEN");

            return new EdgeCredentials(edgeIpAddress, edgeWatchId, edgeUserName, edgePassword, edgeAuthToken);
        }

        return null;
    }

    @Override
    public String migrateData(String encryptedData) {

        // The RSA decryption happens before the SECRET_KEY entry is deleted and initializeKey runs
        // again, so the old data is read first and save below encrypts only after the new key
        // setup.
        String decryptedData = decryptWithRsa(encryptedData);

        Logger.log(tag, "Delete Keystore Entry Which has RSA Transformation");
        // getInstance returns null until KeyStoreManager.initialize has run, so this call needs
        // that earlier setup.
        KeyStoreManager.getInstance().deleteAlias("SECRET_KEY");

        Logger.log(tag, "Gonna Create New Key Pair With AES Transformation");
        initializeKey();

        Logger.log(tag, "decryptedDataWithRSA available: " + (decryptedData != null));

        if (decryptedData != null) {
            try {
                JSONObject jsonObject = new JSONObject(decryptedData);
                String edgeIpAddress = jsonObject.getString("EDGE_IP_ADDRESS");

                String edgeWatchId = jsonObject.getString("DEVICE_ID");
                String edgeUserName = jsonObject.getString("EDGE_USER_NAME");
                String edgePassword = jsonObject.getString("EDGE_PASSWORD");
                String edgeAuthToken = jsonObject.getString("EDGE_AUTH_TOKEN");
                Logger.log(tag, "ipAddress " + edgeIpAddress);
                Logger.log(tag, "deviceId " + edgeWatchId);

                EdgeCredentials edgeCredentials = new EdgeCredentials(edgeIpAddress, edgeWatchId, edgeUserName, edgePassword, edgeAuthToken);
                // Re-saving writes the credentials in the current encrypted form under the file
                // name from getFileName.
                save(edgeCredentials);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The decrypted text is returned even when JSON parsing failed and nothing was saved; null
        // means RSA decryption gave nothing.
        return decryptedData;
    }

    public void save(Object data) {
        // The cast is outside the try, so a non-EdgeCredentials argument throws ClassCastException
        // to the caller, while null is ignored.
        EdgeCredentials edgeCredentials = (EdgeCredentials) data;
        if (edgeCredentials != null) {
            try {
                String fileName = getFileName();

                if (fileName == null)
                    return;

                File path = context.getFilesDir();
                File notifierStorageFile = new File(path, fileName);

                // The old file is removed before encrypting, so when encrypt returns null no file
                // remains afterwards.
                if (notifierStorageFile.exists()) {
                    notifierStorageFile.delete();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("EDGE_IP_ADDRESS", edgeCredentials.getIpAddress());
                jsonObject.put("DEVICE_ID", edgeCredentials.getDeviceId());
                jsonObject.put("EDGE_USER_NAME", edgeCredentials.getUserName());
                jsonObject.put("EDGE_PASSWORD", edgeCredentials.getPassword());
                jsonObject.put("EDGE_AUTH_TOKEN", edgeCredentials.getAuthToken());

                Logger.log("Data ", "notifierEdgeStorageData.getmWatchID " + edgeCredentials.getDeviceId() + "/////" + edgeCredentials.getIpAddress());

                String encryptedData = encrypt(jsonObject.toString());


                if (encryptedData != null) {
                    // MODE_PRIVATE limits the file to this app; the content is the encrypted text
                    // as UTF-8 bytes.
                    FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    outputStream.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public EdgeCredentials load() {

        String fileName = getFileName();

        if (fileName == null)
            return null;

        File path = context.getFilesDir();
        File notifierStorageFile = new File(path, fileName);
        FileInputStream inputStream = null;
        EdgeCredentials edgeCredentials = null;
        if (notifierStorageFile.exists()) {
            try {

                inputStream = new FileInputStream(notifierStorageFile);
                // The whole file is read into one buffer sized from its length.
                byte[] data = new byte[(int) notifierStorageFile.length()];
                inputStream.read(data);
                edgeCredentials = parseCredentials(data);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Fall back to the default edge file and store its data under the current file name
            File fileRef = new File(path, "EdgeStorage.txt");
            // Example: with EDGE_TYPE UCP and no UcpStorage.txt, EdgeStorage.txt is parsed and
            // save copies it into UcpStorage.txt; for any other type this path names the file just
            // found missing, so nothing is read.
            if (fileRef.exists()) {
                try {
                    inputStream = new FileInputStream(fileRef);
                    byte[] data = new byte[(int) fileRef.length()];
                    inputStream.read(data);
                    edgeCredentials = parseCredentials(data);
                    // save ignores null, so a fallback file that decrypts to nothing is not
                    // copied.
                    save(edgeCredentials);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return edgeCredentials;
    }

    public void delete() {
        try {
            String fileName = getFileName();

            if (fileName == null)
                return;

            File path = context.getFilesDir();
            File notifierStorageFile = new File(path, fileName);
            if (notifierStorageFile.exists()) {
                // The log records whether File.delete succeeded.
                String result = "deleteConnectionData deleted notifierStorageFile ::: " + notifierStorageFile.delete();
                Logger.log("DataStorage", result);
            } else {
                String result = "deleteConnectionData deleted notifierStorageFile file doesnt not exist";
                Logger.log("DataStorage", result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getFileName() {
        NotifierPreferences notifierPreferences = new NotifierPreferences(context);
        // Example: EDGE_TYPE UCP gives UcpStorage.txt, any other non-null value gives
        // EdgeStorage.txt, and null gives null so callers skip the file.
        String edgeType = notifierPreferences.getString("EDGE_TYPE");

        if (edgeType == null)
            return null;

        return edgeType.equals("UCP") ? "UcpStorage.txt" : "EdgeStorage.txt";
    }
}
