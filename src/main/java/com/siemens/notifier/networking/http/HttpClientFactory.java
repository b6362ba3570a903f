/*
 * Builds the OkHttp clients for the edge server. createTrustAllClient accepts any server chain,
 * while createCertificateClient trusts only the key store that KeyStoreManager provides for the
 * saved certificate file. Both accept a TLS session only when the host name equals the IP address
 * in the stored edge credentials, and both attach AuthInterceptor. The certificate file name
 * follows the same Edge Box or UCP rule that EdgeCertificateTask uses when writing it.
 */
package com.siemens.notifier.networking.http;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.storage.KeyStoreManager;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    private static final String TAG = HttpClientFactory.class.getName();

    /**
     * Creates an OkHttpClient that trusts all certificates for retrofit library. Accepts all issuers; the hostname
     * must match the stored host.
     *
     * @return OkHttpClient that trusts all certificates
     */
    @SuppressWarnings({"checkstyle:HiddenField", "AnonComparator"})
    public static OkHttpClient createTrustAllClient(Context context) {
        try {

            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    // Neither check throws and both only log, so every chain passes;
                    // getAcceptedIssuers returns an empty array.
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The trust manager passed with the socket factory is the same instance the SSL
            // context was initialised with, as OkHttp expects.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);

            // A host name that differs from the stored host in any character is rejected, and so
            // is every session when no credentials are stored.
            builder.hostnameVerifier((hostname, session) -> matchesStoredHost(context, hostname, session));
            builder.addInterceptor(new AuthInterceptor(context));
            return builder.build();
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so this method never returns null.
            throw new RuntimeException(e);
        }
    }

     /**
      * Applies the same rule as matchesStoredHost, and also logs the host name and session.
      */
     private static boolean verifyHostname(Context context, String hostname, SSLSession session) {
        Logger.log( TAG,"hostname "+hostname+" \n session "+session);
        String storedHost = getStoredHost(context);
        return storedHost != null && hostname != null && hostname.equals(storedHost);
    }
    public static  OkHttpClient createCertificateClient(Context context){

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            String certificateFileName=getCertificateFileName(context);

            // KeyStoreManager is initialised with the certificate file name before getInstance, so
            // the key store given to tmf belongs to that file.
            KeyStoreManager.initialize(context, certificateFileName, true);
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();


            tmf.init(keyStoreManager.getKeyStore());

            SSLContext ctx = SSLContext.getInstance("TLS");
            // The factory's managers take the place of the platform's default trust, so only what
            // the key store holds is trusted.
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();

            final TrustManager[] trustManagers=tmf.getTrustManagers();
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier((hostname, session) -> verifyHostname(context, hostname, session));
            builder.addInterceptor(new AuthInterceptor(context));
            return builder.build();

        } catch (NullPointerException e){
            // A NullPointerException during setup is only printed and the method then returns
            // null, so callers must handle a null client; other exceptions are rethrown unchecked.
            e.printStackTrace();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    private static boolean matchesStoredHost(Context context, String hostname, SSLSession session) {
        String storedHost = getStoredHost(context);
        return storedHost != null && hostname != null && hostname.equals(storedHost);
    }


    /**
     * Example: EDGE_TYPE Edge Box, or any type with the flag set, gives edge_box_certificate.crt;
     * otherwise the result is edge_ucp_certificate.crt.
     */
    public static String getCertificateFileName(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        String edgeType = preferenceStore.readString("EDGE_TYPE");
        boolean isUcpLatestApi = preferenceStore.readBoolean("UCP_LATEST_API_LOGIN");
        if (edgeType.equals("Edge Box") || isUcpLatestApi) {
            return "edge_box_certificate.crt";
        } else {
            return "edge_ucp_certificate.crt";
        }
    }

    /**
     * Returns the stored IP address, or null when the storage or credentials are missing; in the
     * null case both host-name checks reject every session.
     */
    protected static String getStoredHost(Context context) {
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials edgeCredentials=null;
        if(edgeDataStorage!=null) {
            edgeCredentials = edgeDataStorage.load();
        }
        return (edgeCredentials != null)?edgeCredentials.getIpAddress():null;

    }
}
