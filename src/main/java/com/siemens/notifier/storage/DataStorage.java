/*
 * Encrypts and decrypts a subclass's stored text with one keystore alias. initializeKey has to run
 * before encrypt, since without a SecretKey under the alias getCipher and encrypt give null.
 * decryptStoredData picks its path by key type: a SecretKey means AES-GCM over the Base64 blob,
 * and anything else hands the blob to the subclass's migrateData, which can use decryptWithRsa.
 * readStoredJson chains the file read, decryption and JSON parsing, and every step turns a failure
 * into null rather than an exception.
 */
package com.siemens.notifier.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.siemens.notifier.connectivity.Logger;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Base of the encrypted storages. The data is encrypted with the AES key "SECRET_KEY" kept in the
 * AndroidKeyStore and stored as Base64 of IV plus ciphertext. Older versions kept an RSA key pair
 * under the same alias; data written with it is read once more by the subclass in migrateData,
 * which then replaces the key with an AES one.
 */
public abstract class DataStorage {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * The AES key and the legacy RSA pair share this alias, so containsAlias alone does not tell
     * which kind of key is there.
     */
    private static final String KEY_ALIAS = "SECRET_KEY";
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * encrypt puts the IV in front of the ciphertext with no length field, so decryption relies on
     * the IV being exactly this many bytes.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The GCM tag size in bits, which doFinal appends as 16 bytes. A 3-byte text is stored as 12
     * IV bytes plus 19 ciphertext bytes, 31 in all, before Base64.
     */
    private static final int TAG_LENGTH = 128;
    private final String tag = DataStorage.class.getName();

    /**
     * Reads data that was encrypted with the legacy RSA key, moves the key to AES and stores the
     * data again. Returns the plain text, or null.
     */
    public abstract String migrateData(String encryptedData);

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // AndroidKeyStore must be loaded with a null stream before any lookup.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Creates the AES key when the alias is free. An existing entry, also a legacy RSA one, is
     * kept so that its data can still be migrated.
     */
    protected void initializeKey() {
        try {
            KeyStore keyStore = loadKeyStore();
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                // The purposes, GCM mode and absence of padding have to match AES_TRANSFORMATION,
                // or cipher init with this key fails.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
                Logger.log(tag, "AES key created");
            }
        } catch (Exception e) {
            // Failures are only printed, so callers learn of a missing key later, when getCipher
            // and encrypt return null.
            e.printStackTrace();
        }
    }

    /**
     * Null when the alias is missing or holds the legacy RSA key pair.
     */
    private SecretKey getSecretKey() throws Exception {
        Key key = loadKeyStore().getKey(KEY_ALIAS, null);
        // getKey also returns the PrivateKey of a legacy pair, so it is this type test that routes
        // decryptStoredData to migration.
        return (key instanceof SecretKey) ? (SecretKey) key : null;
    }

    /**
     * A cipher in encrypt mode with the AES key, also handed to BiometricPrompt. Null when the key
     * cannot be had.
     */
    public Cipher getCipher() {
        try {
            SecretKey secretKey = getSecretKey();
            if (secretKey == null) {
                return null;
            }
            // Each call inits a new cipher without IV parameters, so the IV comes from the cipher
            // itself; encrypt reads it back through getIV.
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns Base64 of IV plus ciphertext, or null when encryption fails.
     */
    protected String encrypt(String data) {
        try {
            Cipher cipher = getCipher();
            if (cipher == null) {
                return null;
            }
            byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] stored = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(cipherText, 0, stored, iv.length, cipherText.length);
            // Base64.DEFAULT inserts line breaks, which Base64.decode with the same flag accepts
            // when reading back.
            return Base64.encodeToString(stored, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts data written by encrypt. While the alias still holds the legacy RSA key, the data
     * goes to migrateData instead. Returns null when decryption fails.
     */
    protected String decryptStoredData(String encryptedData) {
        try {
            SecretKey secretKey = getSecretKey();
            // A missing alias also lands here, not only a legacy pair, so migrateData receives
            // data even when no key exists at all.
            if (secretKey == null) {
                Logger.log(tag, "No AES key, migrating legacy data");
                return migrateData(encryptedData);
            }
            byte[] stored = Base64.decode(encryptedData, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV and the rest is ciphertext plus tag. A changed
            // byte or a wrong key makes doFinal throw, which ends in null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH, stored, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads, decrypts and parses a stored file. Returns null when the file is missing, cannot be
     * decrypted or holds no JSON.
     */
    protected JSONObject readStoredJson(File file) {
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // The whole file goes into one buffer sized by its length and is taken as the UTF-8
            // text of the Base64 blob.
            byte[] data = new byte[(int) file.length()];
            inputStream.read(data);
            String decryptedData = decryptStoredData(new String(data, StandardCharsets.UTF_8));
            // A decrypted text that is not a JSON object makes the constructor throw; that is
            // caught and also gives null.
            return decryptedData != null ? new JSONObject(decryptedData) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts legacy data with the private key of the RSA pair under the alias. Returns null when
     * the alias holds no key pair or decryption fails.
     */
    protected String decryptWithRsa(String encryptedData) {
        try {
            KeyStore.Entry entry = loadKeyStore().getEntry(KEY_ALIAS, null);
            // Only a key pair entry is usable here; a SecretKey entry or no entry at all gives
            // null without an attempt.
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return null;
            }
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The whole decoded blob is one RSA block with PKCS#1 padding; unlike the AES layout,
            // it has no IV prefix.
            byte[] plainText = cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT));
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
