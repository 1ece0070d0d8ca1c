/*
 * Packages a district-detail call for the request base class. The constructor fills a JSON body
 * once, and getUrl and getBody hand back the fixed relative path and that body. getName reports
 * the tag. The three result callbacks only log an empty debug line, so the response content is not
 * used here.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one district's details, identified by district id plus the module id sent under the
 * key "id".
 */
public class DistrictDetailRequest extends BaseRequest {

    private static String TAG = "DistrictDetailRequest";

    private TitanApp app;
    private String endpoint = "/api/v1.0/mobile/appadmin/garbage/DistrictDetail.json";
    private JSONObject params;

    public DistrictDetailRequest(TitanApp app, int districtId, String moduleId) {
        this.app = app;
        this.params = new JSONObject();
        // If a put throws, the exception is printed and the body keeps only the keys added before
        // it.
        try {
            this.params.put("district_id", districtId);
            // A null moduleId removes "id" from the body rather than sending null.
            this.params.put("id", moduleId );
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
        // Logs an empty message under the tag; the failure details are dropped.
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
