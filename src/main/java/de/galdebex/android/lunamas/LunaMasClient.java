/*
 * Turns a BaseRequest into a signed JSON POST and hands it to Volley. send checks connectivity
 * first. buildSignedPayload lets each header contributor write top-level keys and each data
 * contributor edit the request body, then adds a timestamp and a SHA-256 signature. createRequest
 * wraps the result in an encrypted request, or sends a file upload directly when the request
 * carries files. The constructor registers only an AppHeaderContributor; the contributor and
 * interceptor lists are protected fields with no add methods here.
 */
package de.galdebex.android.lunamas;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.request.CryptedJsonDataRequest;
import de.galdebex.android.lunamas.request.CryptedJsonFileRequest;
import de.galdebex.android.lunamas.request.FileRequest;
import de.galdebex.android.lunamas.response.JsonResponse;
import de.galdebex.android.lunamas.response.LunaResponseListener;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LunaMasClient {

    public interface HeaderContributor {
        void addHeaders(LunaMasClient client, JSONObject payload, BaseRequest request);
    }

    public interface DataContributor {
        void addData(LunaMasClient client, JSONObject data, BaseRequest request);
    }

    public interface RequestInterceptor {
        void onRequestCreated(LunaMasClient client, Request<JsonResponse> volleyRequest, BaseRequest request);
    }

    protected RequestQueue requestQueue;
    protected Context context;

    protected List<HeaderContributor> headerContributors = new ArrayList<LunaMasClient.HeaderContributor>();
    protected List<DataContributor> dataContributors = new ArrayList<LunaMasClient.DataContributor>();
    protected List<RequestInterceptor> requestInterceptors = new ArrayList<LunaMasClient.RequestInterceptor>();
    protected LunaMasApplication config;
    protected AppContext appContext;

    public LunaMasClient(Context context, RequestQueue requestQueue, LunaMasApplication config) {

        this.requestQueue = requestQueue;
        this.context = context;
        this.headerContributors.add(new AppHeaderContributor(context, config.getAppContext()));
        this.config = config;
        this.appContext = config.getAppContext();
    }


    /**
     * Returns null after sending a file upload itself, so send skips queueing, and the
     * CryptedJsonDataRequest built first is not used.
     */
    private Request<JsonResponse> createRequest(BaseRequest br, JSONObject json) {

        LunaResponseListener lrl = new LunaResponseListener(br);
        Request<JsonResponse> request = new CryptedJsonDataRequest(Request.Method.POST, getConfig().getBaseUrl() + br.getUrl(), json, lrl, lrl, getConfig());


        if(br instanceof FileRequest) {
            FileRequest fr = (FileRequest) br;
            if(fr.getFiles() != null && !fr.getFiles().isEmpty()) {
                new CryptedJsonFileRequest(getConfig().getBaseUrl() + br.getUrl(), json, lrl, lrl, config,fr.getFiles()).send();
                return null;
            }
        }

        if (br.getName() != null) {
            request.setTag(br.getName());
        }

        // One retry, using the request's timeout and a backoff multiplier of 1, so the retry waits
        // the same timeout again; Volley caching is switched off.
        request.setRetryPolicy(new DefaultRetryPolicy(br.getTimeout(), 1, 1f));
        request.setShouldCache(false);


        // Interceptors run last and receive the built request, so they see the tag and retry
        // policy set above.
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.onRequestCreated(this, request, br);
        }

        return request;
    }

    private static String sha256Hex(String payload) {
        return new String(Hex.encodeHex(DigestUtils.sha256(payload)));
    }

    /**
     * Returns null only if adding the signature fails. The signature is the lowercase hex SHA-256
     * of the secret followed by the payload JSON text, taken before the "signature" key itself is
     * added.
     */
    private JSONObject buildSignedPayload(BaseRequest br) {
        JSONObject payload = new JSONObject();
        // Header contributors run in list order, so a later one can overwrite keys written by an
        // earlier one.
        for (HeaderContributor contributor : headerContributors) {
            contributor.addHeaders(this, payload, br);
        }

        // When the request has a body, data contributors edit that object in place.
        JSONObject data = br.getBody();
        if (data == null) {
            data = new JSONObject();
        }

        for (DataContributor contributor : dataContributors) {
            contributor.addData(this, data, br);
        }

        String signature = "";

        try {
            // The timestamp is in whole seconds: 1700000000999 ms gives 1700000000.
            payload.put("timestamp", System.currentTimeMillis() / 1000L);
            payload.put("data", data);
        } catch (JSONException e) {
        }

        try {
            signature = getConfig().getSecret() + payload.toString();
            payload.put("signature", sha256Hex(signature));
            return payload;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public LunaMasApplication getConfig(){
        return this.config;
    }

    public void send(BaseRequest br){
        if(!NetworkUtils.isNetworkAvailable(context)){
            JSONObject json = new JSONObject();
            try {
                json.put("message","no internet connection");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An offline request gets a NetworkFailure with a "no internet connection" message,
            // and nothing is built or signed.
            br.onError(new Responses.NetworkFailure(new JsonResponse(json)));

            return;
        }

        JSONObject json = buildSignedPayload(br);

        if (json == null) {
            return;
        }

        Request<JsonResponse> request = createRequest(br, json);

        if(request != null) {
            requestQueue.add(request);
        }
    }
}
