/*
 * Builds a push registration request carrying a device token and a set of tags, then hands itself
 * to the application's client. Callers chain setApp, setToken and setTags, then call send, which
 * assembles the JSON body just before sending. The BaseRequest overrides supply the fixed path,
 * the body, the name and a retry flag. Success, failure and network errors are only logged.
 */
package de.galdebex.android.lunamas.push.request;

import android.util.Log;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushRequest extends BaseRequest {

    private LunaMasApplication app;
    private String path = "/api/v1.0/mobile/components/pushserver/Register.json";
    private String token;
    private HashSet<String> tags;
    private JSONObject body;

    /**
     * Produces a body shaped like {"token":"abc","tags":["news"]}; a JSONException is only
     * printed, leaving body with whatever was put before it.
     */
    private void buildBody() {
        body = new JSONObject();
        try {
            body.put("token", token);
            body.put("tags", new JSONArray(tags));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each setter returns this so calls can be chained before send.
     */
    public RegisterPushRequest setApp(LunaMasApplication app) {
        this.app = app;
        return this;
    }

    public RegisterPushRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public RegisterPushRequest setTags(HashSet<String> tags) {
        this.tags = tags;
        return this;
    }

    @Override
    public String getUrl() {
        return path;
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.d("RegisterPushRequest", "Register successful");
    }

    @Override
    public void onFail(Responses.FailureResponse response) {
        Log.e("RegisterPushRequest", "Fail: " + response.getMessage());
    }

    @Override
    public void onError(Responses.NetworkFailure error) {
        Log.e("RegisterPushRequest", "Error: " + error.getJson().toString());
    }

    @Override
    public JSONObject getBody() {
        return body;
    }

    @Override
    public String getName() {
        return "RegisterPushRequest";
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    public void send() {
        // The body is rebuilt on every send, so it reflects the setter values current at that
        // moment; app must be set first, since it is dereferenced on the next line.
        buildBody();
        app.getClient().send(this);

    }


}
