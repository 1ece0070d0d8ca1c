/*
 * Wraps a JSON array of stat points in a body of the form {"points":[...]} for the fixed
 * StatPoint.json path; the request is retryable, and its callbacks only log, with success
 * reporting the point count.
 */
package de.galdebex.android.lunamas.request;

import android.util.Log;

import de.galdebex.android.lunamas.response.Responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatPointRequest extends BaseRequest {

    /**
     * Replaced in the constructor by the caller's array, so onSuccess counts the points that were
     * sent.
     */
    JSONArray points = new JSONArray();
    private String url;
    private JSONObject body;


    public StatPointRequest(JSONArray points){
        super();
        this.url = "/api/v1.0/mobile/components/stat/StatPoint.json";
        body = new JSONObject();
        this.points = points;
        try {
            body.put("points", this.points);
        } catch (JSONException e) {
            // On failure the body stays an empty object.
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void onError(Responses.NetworkFailure failure) {
        Log.e("StatPointRequest", "sending stat points error");
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        Log.e("StatPointRequest", "sending stat points failed");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse success) {
        // nothing to do so far.
        Log.d("StatPointRequest", String.format("sent %d stat points", points.length()));
    }

    @Override
    public JSONObject getBody() {
        return body;
    }

    @Override
    public boolean isRetryable(){
        return true;
    }

}
