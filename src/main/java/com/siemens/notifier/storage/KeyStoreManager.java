/*
 * Holds a single shared handle to the Android KeyStore and adds trusted certificates to it under
 * aliases built from each certificate's content. initialize must run before getInstance returns
 * anything. Each initialize call reopens the keystore and passes one certificate file to
 * registerCertificate. That method hashes the bytes with MD5, remembers the Base64 hash for three
 * known file names and adds the certificate if its alias is not yet present. The other methods
 * read, add and delete entries on that keystore, and reset drops the shared instance.
 */
package com.siemens.notifier.storage;

import android.content.Context;
import android.util.Base64;

import com.siemens.notifier.connectivity.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * <p>
 * Manages keystore operations for adding and removing certificates
 * </p>
 */
public class KeyStoreManager {
    /**
     * Set only by initialize and cleared by reset; getInstance hands back null outside that
     * window.
     */
    private static KeyStoreManager instance = null;

    // Keystore for certificates storage
    private KeyStore keyStore = null;
    /**
     * Base64 MD5 hashes of the last registered server, edge box and edge UCP certificate files;
     * they form the alias suffixes and stay null until the matching file is registered.
     */
    private String serverHash = null;
    private String edgeHash = null;
    private String edgeUcpHash = null;

    private KeyStoreManager() {

    }

    public static KeyStoreManager getInstance() {
        return instance;
    }

    /**
     * Each call opens the AndroidKeyStore again and registers one certificate file. fromFilesDir
     * reads it from the app files directory; otherwise it is read from assets. Exceptions are
     * printed, not thrown.
     */
    public static synchronized void initialize(Context context, String filename, boolean fromFilesDir) {
        try {
            if (instance == null) {
                instance = new KeyStoreManager();
            }
            // The keystore is reloaded on every call, replacing the handle kept from any earlier
            // call; load(null) is how the AndroidKeyStore provider is opened.
            instance.keyStore = KeyStore.getInstance("AndroidKeyStore");
            instance.keyStore.load(null);
            InputStream inputStream;
            if (fromFilesDir) {
                File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
                inputStream = new BufferedInputStream(new FileInputStream(file));
            } else {
                inputStream = context.getAssets().open(filename);
            }
            instance.registerCertificate(inputStream, filename);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private void registerCertificate(InputStream inputStream, String filename) {
        int size;
        try {
            // available() gives both the buffer size and the mark limit; reset below returns to
            // the start as long as no more than that many bytes were read.
            size = inputStream.available();
            inputStream.mark(size);
            byte[] b = new byte[size];
            Logger.log("Connectivity_Log", "Server crt size : " + size);
            inputStream.read(b);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Example: reading server.crt gives alias server_ plus its Base64 MD5, so a changed
            // file gives a new alias and the old entry is left in place.
            byte[] hash = md.digest(b);
            if ("server.crt".equals(filename)) {
                // Base64.DEFAULT ends its output with a line terminator, and that text becomes
                // part of the alias, so code rebuilding the alias must use getServerHash rather
                // than encoding again.
                serverHash = Base64.encodeToString(hash, Base64.DEFAULT);
            } else if ("edge_box_certificate.crt".equals(filename)) {
                edgeHash = Base64.encodeToString(hash, Base64.DEFAULT);
            } else if ("edge_ucp_certificate.crt".equals(filename)) {
                edgeUcpHash = Base64.encodeToString(hash, Base64.DEFAULT);
            } else {
                // Any other file name is hashed, but no hash is stored and no certificate is
                // added.
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }

            // Rewinding to the mark lets the same bytes be parsed as a certificate after they were
            // hashed; without it the factory would see an exhausted stream.
            inputStream.reset();

            if ("server.crt".equals(filename)) {
                // Checking the alias first makes registering an unchanged file again a no-op.
                if (!containsAlias("server_" + serverHash)) {
                    Logger.log("Connectivity_Log", "Server key : server_" + serverHash);
                    addCertificateStream(inputStream, "server_" + serverHash);
                }

                if (containsAlias("server_" + serverHash)) {
                    Logger.log("Connectivity_Log", "Able to added server certificate to keystore.");
                }
            } else if ("edge_box_certificate.crt".equals(filename)) {
                if (!containsAlias("edge_" + edgeHash)) {
                    Logger.log("Connectivity_Log", "Edge key : edge_" + edgeHash);
                    addCertificateStream(inputStream, "edge_" + edgeHash);
                }

                if (containsAlias("edge_" + edgeHash)) {
                    Logger.log("Connectivity_Log", "Able to add edge certificate to keystore.");
                }
            } else if ("edge_ucp_certificate.crt".equals(filename)) {
                // Box and UCP certificates share the edge_ prefix and differ only by hash, so
                // identical files would map to one alias.
                if (!containsAlias("edge_" + edgeUcpHash)) {
                    Logger.log("Connectivity_Log", "Edge ucp key : edge_" + edgeUcpHash);
                    addCertificateStream(inputStream, "edge_" + edgeUcpHash);
                }

                if (containsAlias("edge_" + edgeUcpHash)) {
                    Logger.log("Connectivity_Log", "Able to add edge ucp certificate to keystore.");
                }
            } else {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the shared reference is dropped; entries already written to the keystore are not
     * removed here.
     */
    public static void reset() {
        if (instance != null)
            instance = null;
    }

    /**
     * Adds input stream of certificate in the keystore with alias
     *
     * @param certInputStream certificate in encoded form
     * @param alias           unique identifier for certificate
     */
    public void addCertificateStream(InputStream certInputStream, String alias) {
        // Null arguments or a keystore not yet loaded make this a silent no-op, and parse and
        // storage failures are printed.
        if (certInputStream != null && alias != null && keyStore != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(certInputStream);
                keyStore.setCertificateEntry(alias, ca);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds certificate to the keystore with alias
     *
     * @param certificate certificate object
     * @param alias       unique identifier for certificate
     */
    public void addCertificate(Certificate certificate, String alias) {
        if (certificate != null && alias != null && keyStore != null) {
            try {
                keyStore.setCertificateEntry(alias, certificate);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks whether the keystore contains certificate with particular alias.
     * Returns true if exists else false.
     *
     * @param alias unique identifier
     */
    public boolean containsAlias(String alias) {
        // Returns false both when the alias is absent and when no keystore is loaded or the lookup
        // fails.
        try {
            if (keyStore != null)
                return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getServerHash() {
        return serverHash;
    }

    /**
     * Delete certificate entry with particular alias.
     *
     * @param alias unique identifier
     */
    public void deleteAlias(String alias) {
        try {
            // Deleting an absent alias does nothing; migrateData uses this to remove the
            // SECRET_KEY entry.
            if (keyStore != null && keyStore.containsAlias(alias))
                keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown alias, an unloaded keystore or a lookup failure.
     */
    public Certificate getCertificate(String alias) {
        try {
            if (keyStore != null)
                return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

}
