/*
 * Builds a request for the next collection dates of one module: the constructor puts the module id
 * into a JSON body, and the request exposes that body, a fixed path and a name. Its success,
 * failure and error callbacks only write a debug log line and keep no result.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.api;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONException;
import org.json.JSONObject;

public class NextCollectionDatesRequest extends BaseRequest {

    private static String TAG = "GarbageNextClearance";

    private String path = "/api/v1.0/mobile/appadmin/garbage/NextCollectionDates.json";
    private TitanApp app;

    private JSONObject params;

    public NextCollectionDatesRequest(TitanApp app, String moduleId) {
        this.app = app;

        params = new JSONObject();
        try {
            // JSONObject.put can throw for a key or value it rejects. In that case the stack trace
            // is printed and the body is sent without an id.
            params.put("id", moduleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        // Only the path is returned; no host is part of it here.
        return path;
    }

    @Override
    public void onError(Responses.NetworkFailure networkFailure) {

        Log.d(TAG, "");
    }

    @Override
    public void onFail(Responses.FailureResponse failureResponse) {

        Log.d(TAG, "");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse successResponse) {

        Log.d(TAG, "");
    }

    @Override
    public JSONObject getBody() {
        return params;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
