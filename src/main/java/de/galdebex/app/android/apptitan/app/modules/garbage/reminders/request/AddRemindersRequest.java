/*
 * Describes a call that subscribes to several variants of one district at once. It gives the
 * endpoint path and a JSON body for BaseRequest's client to send. The body is built once in the
 * constructor, and getBody returns that same object on each call. The callbacks only write an
 * empty debug log line, so a caller that needs the outcome must override them in a subclass.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRemindersRequest extends BaseRequest {

    private static String TAG = "GarbageReminderAdd";
    /**
     * A relative path that getUrl returns as is.
     */
    private String path = "/api/v1.0/mobile/appadmin/garbage/AddReminderMultiple.json";
    private TitanApp app;
    private JSONObject params;

    public AddRemindersRequest(TitanApp app,
                               int districtId,
                               List<Integer> variantIds,
                               String id) {
        this.app = app;

        // For districtId 4, variantIds [1, 2] and id "x", the body is
        // {"district_id":4,"variant_ids":[1,2],"id":"x"}.
        this.params = new JSONObject();
        try {
            this.params.put("district_id", districtId);
            JSONArray v = new JSONArray();
            // Keeps the order of variantIds; an empty list sends an empty array.
            for (Integer var: variantIds
                 ) {
                v.put(var);
            }
            this.params.put("variant_ids", v);
            this.params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return this.path;
    }

    @Override
    public void onError(Responses.NetworkFailure error) {
        Log.d(TAG, "");
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        Log.d(TAG, "");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.d(TAG, "");
    }

    @Override
    public JSONObject getBody() {
        return this.params;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
