/*
 * Describes a call that fetches the user's reminders for one id. It gives the endpoint path and a
 * body of the form {"id": id}, built once in the constructor. Its callbacks only write an empty
 * debug log line, so results reach a caller only through an overriding subclass.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONException;
import org.json.JSONObject;

public class GarbageMyRemindersRequest extends BaseRequest {

    private static String TAG = "GarbageMyReminder";
    private String path = "/api/v1.0/mobile/appadmin/garbage/MyReminders.json";
    private TitanApp app;
    private JSONObject params;

    public GarbageMyRemindersRequest(TitanApp app, String id) {
        this.app = app;

        this.params = new JSONObject();
        try {
            // The id string is the only value sent; app is stored but not read in this class.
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
