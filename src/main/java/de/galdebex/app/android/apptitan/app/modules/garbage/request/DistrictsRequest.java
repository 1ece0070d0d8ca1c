/*
 * Describes the district-list call for one module. Its JSON body holds only the given id under
 * "id", and the path is fixed and relative. Each of onError, onFail and onSuccess just logs an
 * empty debug line under the tag that getName also returns.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONException;
import org.json.JSONObject;

public class DistrictsRequest extends BaseRequest {

    private static String TAG = "DistrictsRequest";

    private TitanApp app;
    private String endpoint = "/api/v1.0/mobile/appadmin/garbage/Districts.json";
    private JSONObject params;

    public DistrictsRequest(TitanApp app, String id) {
        this.app = app;
        this.params = new JSONObject();
        try {
            // A null id removes the key, so the body is then an empty object.
            this.params.put("id", id );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return endpoint;
    }

    @Override
    public void onError(Responses.NetworkFailure error) {
        Log.d(TAG,"");
    }

    @Override
    public void onFail(Responses.FailureResponse response) {
        Log.d(TAG,"");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.d(TAG,"");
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
