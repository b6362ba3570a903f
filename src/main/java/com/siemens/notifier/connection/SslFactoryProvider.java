/*
 * Builds TLS 1.2 socket factories that trust the certificates held in KeyStoreManager's key store,
 * behind a lazily created, synchronized singleton. createSocketFactory builds a fresh factory on
 * each call and caches it in the instance. reset clears that cached factory and drops the
 * instance, so the next getInstance starts without one.
 */
package com.siemens.notifier.connection;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.siemens.notifier.storage.KeyStoreManager;

public class SslFactoryProvider {

    private static SslFactoryProvider instance;
    private SSLSocketFactory socketFactory;

    private SslFactoryProvider() {

    }

    public static synchronized SslFactoryProvider getInstance() {
        if (null != instance) {
            return instance;
        }
        instance = new SslFactoryProvider();
        return instance;
    }

    /**
     * A caller that still holds the old instance keeps it, but its cached factory is now null
     * until createSocketFactory runs again.
     */
    public static void reset() {
        if(null != instance) {
            instance.socketFactory = null;
        }
        instance = null;
    }

    /**
     * When any of the three caught exceptions occurs, the stack trace is printed and the factory
     * from the last successful call is returned, or null if none succeeded since the instance was
     * created or reset.
     */
    public SSLSocketFactory createSocketFactory() {
        TrustManagerFactory tmf;
        SSLContext sslContext = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStoreManager.getInstance().getKeyStore();
            // A null key store makes TrustManagerFactory fall back to the platform's default trust
            // anchors.
            tmf.init(ks);
            sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

}
