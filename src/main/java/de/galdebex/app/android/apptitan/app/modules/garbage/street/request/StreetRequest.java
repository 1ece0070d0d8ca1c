/*
 * Describes a request for street data as a relative endpoint path and a JSON body carrying the
 * given id, for the BaseRequest machinery to send. Its three result callbacks only write an empty
 * debug log entry, so any real handling of the result has to come from a subclass that overrides
 * them.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.street.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONException;
import org.json.JSONObject;

public class StreetRequest extends BaseRequest {

    private static String TAG = "StreetRequest";

    private String endpointPath = "/api/v1.0/mobile/appadmin/garbage/Streets.json";
    private TitanApp app;
    private JSONObject params;

    public StreetRequest(final TitanApp app, String requestId) {
        this.app = app;
        params  = new JSONObject();

        try {
            // The body is a single-field object with "id" set to requestId. A null requestId
            // leaves the object empty, because JSONObject.put removes the key when given a null
            // value.
            params.put("id", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return endpointPath;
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
        // The logging tag also serves as the request's name.
        return TAG;
    }
}
