/*
 * Sends a JSON body through Volley as one form field named data and hands the parsed reply to a
 * listener. getParams serializes the body and encrypts it with the app secret when the cache flag
 * is set. It then posts either the URL-encoded plain text in debug mode or Base64 of the bytes
 * otherwise. getHeaders adds the app token header built from the same settings, and
 * parseNetworkResponse delegates to ResponseParser, so deliverResponse receives a JsonResponse.
 */
package de.galdebex.android.lunamas.request;

import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.response.JsonResponse;
import de.galdebex.android.lunamas.util.CryptUtil;
import de.galdebex.android.lunamas.util.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CryptedJsonDataRequest extends Request {

    private LunaMasApplication settings = null;
    /**
     * Extra headers set by callers or subclasses; getHeaders copies them first, so a same-named
     * header from buildHeaders overwrites the entry here.
     */
    protected Map<String, String> headers = new HashMap<String, String>();
    private Response.Listener<JsonResponse> listener;
    private JSONObject body;

    public CryptedJsonDataRequest(int method, String url, JSONObject jsonRequest,
                                        Response.ErrorListener errorListener, Response.Listener<JsonResponse> listener, LunaMasApplication settings)
    {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = jsonRequest;
        this.settings = settings;
    }


    /**
     * Builds a new map on every call; with null settings it logs and returns the map empty, and
     * the token header is added only when the cache flag is on.
     */
    public static Map<String, String> buildHeaders(LunaMasApplication lm)
    {
        Map<String, String> headers = new HashMap<String, String>();
        if(lm == null)
        {
            Log.e("LunaMASCryptJsonDataReq", "request without must no headers");
            return headers;
        }
        if(lm.isCacheEnabled())
        {
            headers.put("x-lunamas-app-token", lm.getAppToken());
        }

        return headers;
    }


    @Override
    protected void deliverResponse(Object o)
    {
        // The raw Request type delivers an Object; the cast holds because parseNetworkResponse
        // returns JsonResponse results.
        dispatchResponse((JsonResponse)o);
    }


    protected void dispatchResponse(JsonResponse openResponse)
    {
        listener.onResponse(openResponse);
    }


    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> h = new HashMap<String, String>();
        h.putAll(headers);
        h.putAll(buildHeaders(settings));

        return h;
    }


    @Override
    protected Map<String, String> getParams()
    {
        Map<String, String> params = new HashMap<String, String>();

        byte[] encBody = body.toString().getBytes();
        if(settings.isCacheEnabled())
        {
            encBody = CryptUtil.encrypt(settings.getSecret(), body.toString());
        }

        // A null result from encrypt leaves params empty, so the request carries no data field at
        // all, even in debug mode.
        if(encBody != null)
        {
            // in debug mode the plain body is sent url-encoded instead of the encoded bytes
            if(settings.isDebugMode())
            {
                try {
                    params.put("data", URLEncoder.encode(body.toString(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.e("CryptedJsonDataRequest", "failed url encode");
                }
            }
            else
            {
                // Base64.DEFAULT inserts line breaks, so a long encrypted body is sent as a
                // multi-line value.
                String base64EncodedValue = Base64.encodeToString(encBody, Base64.DEFAULT);
                params.put("data", base64EncodedValue);
            }
        }

        return params;
    }


    @Override
    protected Response<JsonResponse> parseNetworkResponse(NetworkResponse response)
    {
        return ResponseParser.parse(settings, response);
    }

}
