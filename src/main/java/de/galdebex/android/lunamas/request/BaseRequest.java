/*
 * Supplies the defaults that request subclasses override: an empty URL and name, an empty JSON
 * body, callbacks that only log at error, warning and debug level, no retry, and a timeout value
 * of 8000.
 */
package de.galdebex.android.lunamas.request;

import android.util.Log;

import de.galdebex.android.lunamas.response.Responses;

import org.json.JSONObject;

public class BaseRequest {

    public String getUrl() { return "";}

    public void onError(Responses.NetworkFailure failure){
        Log.e("LunaMASRequest", "Error");
    }

    public void onFail(Responses.FailureResponse failure) {
        Log.w("LunaMASRequest", "Fail");
    }

    public void onSuccess(Responses.SuccessResponse success) {
        Log.d("LunaMASRequest", "Success");
    }

    public JSONObject getBody() {
        return new JSONObject();
    }

    public String getName() { return "";}

    public boolean isRetryable(){ return false;}

    public int getTimeout(){ return 8000;}
}
