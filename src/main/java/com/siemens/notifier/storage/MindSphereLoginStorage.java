/*
 * Keeps the login name and password for the selected region as encrypted JSON in a private file,
 * with one file per region. getFileName maps the region preference to a file name. saveCredentials
 * serializes the pair, encrypts it with the inherited encrypt and overwrites that file, and
 * getCredentials reads it back through readStoredJson. migrateData decrypts data written under the
 * older RSA scheme, replaces the "SECRET_KEY" keystore entry and saves the credentials again under
 * the new key. Because the region picks the file, changing the region preference changes which
 * credentials are read and written.
 */
package com.siemens.notifier.storage;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.mindsphere.model.MindSphereCredentials;
import com.siemens.notifier.networking.mindsphere.prefs.PreferenceReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MindSphereLoginStorage extends DataStorage {

    private Context context;

    public MindSphereLoginStorage(Context context) {
        this.context = context;
        // Sets up the key here, before any save or read on this instance.
        initializeKey();
    }

    private String getFileName() {
        // The default "" and any region other than "AZURE (eu2)" select the AWS file, so a name is
        // returned even when no region is set. Null comes back only if the reader itself returns
        // null.
        String region = new PreferenceReader(context).read("REGION_NAME", "");
        Logger.log("Biometric_Log", "getFileName region " + region);
        if(region == null){
            return null;
        }
        return region.equals("AZURE (eu2)") ? "MindSphereLoginStorageAzure.txt" : "MindSphereLoginStorageAWS.txt";
    }

    @Override
    public String migrateData(String encryptedData) {

        // Decrypt runs before the "SECRET_KEY" entry is deleted and initializeKey runs again, so the
        // old data is read while that entry still exists.
        String decryptedDataWithRSA = decryptWithRsa(encryptedData);

        KeyStoreManager.getInstance().deleteAlias("SECRET_KEY");

        // The new key is in place before saveCredentials below encrypts with it.
        initializeKey();

        if(decryptedDataWithRSA!=null) {
            try {
                JSONObject jsonObject = new JSONObject(decryptedDataWithRSA);
                // If a key is missing, getString throws a JSONException and nothing is saved, but
                // the decrypted text is still returned.
                String userName = jsonObject.getString("USER_NAME_MS");
                String password = jsonObject.getString("PASSWORD_MS");

                MindSphereCredentials credentials = new MindSphereCredentials(userName, password);
                saveCredentials(credentials);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return decryptedDataWithRSA;
    }

    public void saveCredentials(Object data) {

        Logger.log("Biometric_Log", "putStorageData");

        // The cast is outside the try, so an argument of another type throws ClassCastException to
        // the caller. A null argument writes nothing.
        MindSphereCredentials credentials = (MindSphereCredentials) data;
        if (credentials != null) {

            try {
                String fileName = getFileName();

                // Without a file name there is no region file to store under, so nothing is
                // written.
                if(fileName == null){
                    return;
                }

                Logger.log("Biometric_Log", "putStorageData fileName "+fileName);
                File parentDirectory = context.getFilesDir();

                File loginStorageFile = new File(parentDirectory, fileName);
                // The old file is removed before encrypting. If encrypt returns null, no file
                // remains for this region and getCredentials then returns null.
                if (loginStorageFile.exists()) {
                    loginStorageFile.delete();
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("USER_NAME_MS", credentials.getUserName());
                jsonObject.put("PASSWORD_MS", credentials.getPassword());

                Logger.log("Biometric_Log", "put 1::" + credentials.getUserName());
                String encryptedData = encrypt(jsonObject.toString());
                if (encryptedData != null) {
                    Logger.log("Biometric_Log", "put ::" + credentials.getUserName());

                    // MODE_PRIVATE limits the file to this app, and the encrypted string is
                    // written as UTF-8 bytes.
                    FileOutputStream loginStorageFileOutputStream = context.openFileOutput(
                            fileName,
                            Context.MODE_PRIVATE
                    );
                    loginStorageFileOutputStream.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                    loginStorageFileOutputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the credentials of the current region. Returns null when no file exists or reading or
     * decrypting fails. Exceptions are printed, not thrown.
     */
    public MindSphereCredentials getCredentials() {
        String fileName = getFileName();
        // When there is no file name, the file read is skipped and null is returned.
        JSONObject jsonObject = fileName != null ? readStoredJson(new File(context.getFilesDir(), fileName)) : null;
        return jsonObject != null ? new MindSphereCredentials(jsonObject.optString("USER_NAME_MS", null),
                jsonObject.optString("PASSWORD_MS", null)) : null;
    }
}
