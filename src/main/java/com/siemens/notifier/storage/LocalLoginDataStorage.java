/*
 * Stores a single login credential string as encrypted JSON in LoginStorage.txt in the app files
 * directory, using the encryption and key setup of the DataStorage base. save replaces the file,
 * getCredential reads it back and deleteLocalLoginData removes it. migrateData moves RSA-encrypted
 * data to the current form by decrypting it, recreating the key and saving it again.
 */
package com.siemens.notifier.storage;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalLoginDataStorage extends DataStorage {
    private Context context;
    private final String tag = LocalLoginDataStorage.class.getName();

    public LocalLoginDataStorage(Context context) {
        this.context = context;
        initializeKey();
    }

    @Override
    public String migrateData(String encryptedData) {
        // Decryption runs before the SECRET_KEY entry is deleted, and save runs after
        // initializeKey, as in the edge storage; KeyStoreManager must already be initialized or
        // getInstance returns null.
        String decryptedData = decryptWithRsa(encryptedData);

        Logger.log(tag, "Delete Keystore Entry Which has RSA Transformation");
        KeyStoreManager.getInstance().deleteAlias("SECRET_KEY");

        Logger.log(tag, "Gonna Create New Key Pair With AES Transformation");
        initializeKey();

        Logger.log(tag, "decryptedDataWithRSA available: " + (decryptedData != null));

        if (decryptedData != null) {
            try {
                JSONObject jsonObject = new JSONObject(decryptedData);
                String loginCredential = jsonObject.getString("LOGIN_CREDENTIAL");

                Logger.log(tag, "login credential loaded");

                LoginCredential credential = new LoginCredential(loginCredential);
                save(credential);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns the decrypted text even if it lacked LOGIN_CREDENTIAL and nothing was saved.
        return decryptedData;
    }

    public void save(Object data) {
        // The cast comes before the null check, so a wrong type throws ClassCastException to the
        // caller while null is ignored.
        LoginCredential credential = (LoginCredential) data;

        if (credential != null) {
            try {
                String fileName = "LoginStorage.txt";
                File path = context.getFilesDir();
                File notifierStorageFile = new File(path, fileName);

                // The old file is removed first, so a null result from encrypt leaves no file.
                if (notifierStorageFile.exists()) {
                    notifierStorageFile.delete();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("LOGIN_CREDENTIAL", credential.getLoginCredential());

                String encryptedData = encrypt(jsonObject.toString());

                if (encryptedData != null) {
                    FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    outputStream.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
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
    public LoginCredential getCredential() {
        JSONObject jsonObject = readStoredJson(new File(context.getFilesDir(), "LoginStorage.txt"));
        // A file without LOGIN_CREDENTIAL still gives a LoginCredential, holding null, rather than
        // a null result.
        return jsonObject != null ? new LoginCredential(jsonObject.optString("LOGIN_CREDENTIAL", null)) : null;
    }

    /**
     * A missing file is only logged.
     */
    public void deleteLocalLoginData() {
        File notifierStorageFile = new File(context.getFilesDir(), "LoginStorage.txt");
        if (notifierStorageFile.exists()) {
            Logger.log(tag, "deleteLocalLoginData deleted ::: " + notifierStorageFile.delete());
        } else {
            Logger.log(tag, "deleteLocalLoginData file does not exist");
        }
    }
}
