/*
 * Downloads the edge server's certificate over a client that accepts any chain and writes it to a
 * private app file. It then resumes either the device connection or a login. Every method makes
 * the same choice: if the stored EDGE_TYPE is Edge Box or the UCP_LATEST_API_LOGIN flag is set,
 * the v1 endpoints, the Edge Box certificate file and EdgeLoginModel are used; otherwise the UCP
 * variants are used. A 404 from the UCP certificate endpoint sets that flag and repeats
 * fetchCertificate once. HTTP, transport and write failures reach callback.onSuccess with code 11,
 * but an empty body ends silently.
 */
package com.siemens.notifier.networking.edge.task;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.http.HttpClientFactory;
import com.siemens.notifier.networking.edge.api.EdgeApiService;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.connection.EdgeConnectionManager;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class EdgeCertificateTask {

    protected OkHttpClient httpClient;
    protected EdgeApiService apiService;
    /**
     * May be replaced in onResponse by an EdgeLoginModel once the flag is set, so that
     * startLogin's cast matches.
     */
    protected Object loginModel;
    /**
     * Type 4 resumes the device connection after saving; any other value restarts the login.
     */
    private int requestType;
    private Context context;
    private static final String TAG = EdgeCertificateTask.class.getName();
    private EdgeCallback callback;

    /**
     * The constructor creates the certificate request.
     */
    public EdgeCertificateTask(int requestType, Object loginModel, Context context, EdgeCallback callback) {

        this.requestType=requestType;
        this.loginModel = loginModel;
        this.context = context;
        this.callback = callback;

    }

    /**
     * Builds a fresh login model from the request's credentials and starts connection type 1 or 3.
     * The flag and edge type are read again here, so the request must already be of the class they
     * select.
     */
    private void startLogin(Object request) {

        String edgeType = getEdgeType();
        boolean isUcpLatestApi = isUcpLatestApi();

        String userName, password;
        int type;
        Object loginRequest;
        // 1: Edge Box login, 3: UCP login
        if (edgeType.equals("Edge Box") || isUcpLatestApi) {
            type=1;
            EdgeLoginModel loginModel = (EdgeLoginModel) request;
            userName = loginModel.getUsername();
            password = loginModel.getPassword();
        }else{
            type=3;
            UcpEdgeLoginModel loginModel = (UcpEdgeLoginModel) request;
            userName = loginModel.getUcpUsername();
            password = loginModel.getUcpPassword();
        }

        if (edgeType.equals("Edge Box") || isUcpLatestApi) {
            loginRequest = new EdgeLoginModel(userName, password);
        }else{
            loginRequest = new UcpEdgeLoginModel(userName, password);
        }

        EdgeFactory.createConnection(type,loginRequest,callback,context).connect();

    }

    /**
     * Stores the received certificate and continues with the connection or the login.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private void saveCertificate(Response<ResponseBody> response, Object loginModel) {

        // An empty body writes no file and gives the caller no callback.
        if (response.body() == null) {
            return;
        }
        Logger.log(TAG, "loadCertDataToKeyStore response " + " " + response);
        //get the byte content of the certificate
        String edgeType = getEdgeType();
        boolean isUcpLatestApi = isUcpLatestApi();
        // Uses the same names and rule as HttpClientFactory.getCertificateFileName, which passes
        // the name to KeyStoreManager.
        String fileName ="edge_ucp_certificate.crt";
        // Parsed as (edge type is Edge Box) or flag, so a null edge type with the flag set still
        // selects the Edge Box file.
        if (edgeType != null && edgeType.equals("Edge Box")|| isUcpLatestApi) {
            fileName = "edge_box_certificate.crt";
        }

        FileOutputStream fos = null;

        try {
            final byte[] bytes = response.body().bytes();
            final File file = new File(context.getFilesDir(), fileName);
            // The earlier certificate is removed before openFileOutput writes the new bytes in
            // private mode.
            if (file.exists()){
                file.delete();
            }
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(bytes);

            // 4: certificate requested for the device connection
            if (requestType == 4){
                EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(context);

                // If getInstance returns null, the reconnect is skipped without any callback.
                if(edgeConnectionManager != null)
                    edgeConnectionManager.connectToServer();

            } else
                startLogin(loginModel);
        } catch (IOException ie) {
            ie.printStackTrace();
            // Read or write errors report the HTTP status message with code 11.
            callback.onSuccess(response.message(), 11);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Stores the persistent flag before fetching again, so the second fetch builds the v1 URL and
     * takes the Edge Box endpoint. Nothing here clears it, so later logins, logouts and
     * certificate file names follow the Edge Box paths too.
     */
    private void switchToUcpLatestApi(){
        PreferenceStore pref = new PreferenceStore(context);
        pref.saveBoolean(true, "UCP_LATEST_API_LOGIN");
        fetchCertificate();
    }

    /**
     * Rebuilt on every fetch with createTrustAllClient: any chain is accepted, but the host name
     * must equal the stored host.
     */
    private void initApiService() {
        // Create an instance of our HttpClient helper class
        httpClient = HttpClientFactory.createTrustAllClient(context);
        // Create a retrofit instance
        apiService = new Retrofit.Builder()
                .baseUrl(buildBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
                .create(EdgeApiService.class);
    }

    /**
     * Read from preferences on each call, so a flag set by switchToUcpLatestApi is seen by the
     * next fetch.
     */
    private boolean isUcpLatestApi(){
        //true once a not found response from the UCP endpoints switched to the Edge Box API
        PreferenceStore pref = new PreferenceStore(context);
        return pref.readBoolean("UCP_LATEST_API_LOGIN");
    }
    public void fetchCertificate() {

        // Must run first, because the base URL depends on the edge type and flag that are read
        // again below.
        initApiService();
        String edgeType = getEdgeType();
        boolean isUcpLatestApi = isUcpLatestApi();
        final Call<ResponseBody> call;
        if (edgeType.equals("Edge Box")||isUcpLatestApi) {
            call = apiService.edgeServerCertReception();
        } else {
            call = apiService.edgeUCPServerCertReception();
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.log(TAG,"onFailure "+t.getMessage());
                callback.onSuccess(t.getMessage(), 11);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only exactly 200 counts as success; other 2xx codes go to the failure branch.
                if (response.code() == 200) {
                    Logger.log(TAG, "EdgeCertificateReceptionTask is success ::: response code is ::: " + response.code());

                    // isUcpLatestApi holds the value read before this request. After a 404 switch
                    // the second fetch reads true, so a UCP model from the first call becomes an
                    // EdgeLoginModel with the same credentials.
                    if(isUcpLatestApi && loginModel instanceof UcpEdgeLoginModel){
                        String userName = ((UcpEdgeLoginModel) loginModel).getUcpUsername();
                        String password = ((UcpEdgeLoginModel) loginModel).getUcpPassword();
                        loginModel = new EdgeLoginModel(userName, password);
                    }

                    saveCertificate(response, loginModel);
                } else if (response.code() == 404 && !isUcpLatestApi){
                    //not found: retry once with the Edge Box API
                    switchToUcpLatestApi();
                }
                else {
                    // A 404 arriving while the flag is already set also lands here, which stops
                    // the switch after one retry.
                    Logger.log(TAG, "EdgeCertificateReceptionTask is failed ::: response code is ::: " + response.code()+" message "+response.message());
                    callback.onSuccess(response.message(), 11);
                }
            }

        });
    }

    @SuppressWarnings("PMD.CloseResource")
    protected String getStoredHost(){
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials edgeCredentials=null;
        if(edgeDataStorage!=null) {
            edgeCredentials = edgeDataStorage.load();
        }
        return (edgeCredentials != null)?edgeCredentials.getIpAddress():null;
    }

    /**
     * Read from application preferences each time; callers compare the result with Edge Box.
     */
    protected String getEdgeType() {
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
       return preferenceStore.readString("EDGE_TYPE");

    }

    public String buildBaseUrl() {
        String edgeType = getEdgeType();
        boolean isUcpLatestApi = isUcpLatestApi();
        String url;

        if (edgeType.equals("Edge Box") || isUcpLatestApi)
            url="https://" + getStoredHost() + "/device/edge/b.service/api/v1/";
        else
            url= "https://" + getStoredHost() + "/device/edge/b.service/api/settings/system/";

        Logger.log(TAG, "buildUrl: " + url);
        return url;
    }
}
