/*
 * Stores the access, refresh and device tokens as encrypted JSON in one fixed private file,
 * MindsphereStorage.txt, whatever the region. saveTokens writes through the inherited encrypt, and
 * getTokens reads the data back through readStoredJson. migrateData moves data from the older RSA
 * scheme: it decrypts the data, deletes the "SECRET_KEY" keystore entry, creates a new key and
 * saves the tokens again with it. The constructor prepares the key before either call.
 */
package com.siemens.notifier.storage;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.mindsphere.model.MindSphereTokens;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MindSphereTokenStorage extends DataStorage {

    private Context context;
    private static String tag = MindSphereTokenStorage.class.getName();

    public MindSphereTokenStorage(Context context) {
        this.context = context;
        initializeKey();
    }

    @Override
    public String migrateData(String encryptedData) {

        // Decryption has to run before deleteAlias below, because the old entry is needed to read
        // data written under RSA.
        String decryptedDataWithRSA = decryptWithRsa(encryptedData);

        Logger.log(tag, "Delete Keystore Entry Which has RSA Transformation");
        KeyStoreManager.getInstance().deleteAlias("SECRET_KEY");

        Logger.log(tag, "Gonna Create New Key Pair With AES Transformation");
        // saveTokens further down encrypts with this newly created key.
        initializeKey();

        // Only whether decryption succeeded is logged, not the token text.
        Logger.log(tag, "decryptedDataWithRSA " + (decryptedDataWithRSA != null));
        if(decryptedDataWithRSA!=null) {
            try {
                JSONObject jsonObject = new JSONObject(decryptedDataWithRSA);
                // All three keys must be present. A missing one throws, nothing is saved, and the
                // plaintext is still returned.
                String accessToken = jsonObject.getString("ACCESS_TOKEN");
                String refreshToken = jsonObject.getString("REFRESH_TOKEN");
                String fcmDeviceToken = jsonObject.getString("FCM_DEVICE_TOKEN");

                MindSphereTokens tokens = new MindSphereTokens(accessToken, refreshToken, fcmDeviceToken);
                saveTokens(tokens);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return decryptedDataWithRSA;
    }

    public void saveTokens(Object data) {

        // An argument of another type fails the cast, which is outside the try, so it throws to
        // the caller. A null argument writes nothing.
        MindSphereTokens tokens = (MindSphereTokens) data;
        if (tokens != null) {

            try {
                File parentDirectory = context.getFilesDir();

                File tokenStorageFile = new File(parentDirectory, "MindsphereStorage.txt");
                // The file is deleted before encryption, so a null result from encrypt leaves no
                // token file and getTokens then returns null.
                if (tokenStorageFile.exists()) {
                    tokenStorageFile.delete();
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("ACCESS_TOKEN", tokens.getAccessToken());
                jsonObject.put("REFRESH_TOKEN", tokens.getRefreshToken());
                // All three values are stored under the same keys that migrateData and getTokens
                // read.
                jsonObject.put("FCM_DEVICE_TOKEN", tokens.getFcmDeviceToken());

                String encryptedData = encrypt(jsonObject.toString());
                if (encryptedData != null) {

                    // The UTF-8 bytes of the encrypted string are written in MODE_PRIVATE. An
                    // IOException here is caught below and only printed.
                    FileOutputStream tokenStorageFileOutputStream = context.openFileOutput(
                            "MindsphereStorage.txt",
                            Context.MODE_PRIVATE
                    );
                    tokenStorageFileOutputStream.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                    tokenStorageFileOutputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no file exists or reading or decrypting fails. Exceptions are printed,
     * not thrown.
     */
    public MindSphereTokens getTokens() {
        JSONObject jsonObject = readStoredJson(new File(context.getFilesDir(), "MindsphereStorage.txt"));
        return jsonObject != null ? new MindSphereTokens(jsonObject.optString("ACCESS_TOKEN", null),
                jsonObject.optString("REFRESH_TOKEN", null), jsonObject.optString("FCM_DEVICE_TOKEN", null)) : null;
    }
}
