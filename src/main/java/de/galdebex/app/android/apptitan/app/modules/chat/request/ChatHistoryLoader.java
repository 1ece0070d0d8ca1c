/*
 * Describes a request for a chat room's messages: the BaseRequest machinery sends the body built
 * here, which holds only the room id, to the GetMessages endpoint. This class ignores successful
 * responses and only logs failures.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.request;

import android.content.Context;
import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryLoader extends BaseRequest {

    private String url = "/api/v1.0/mobile/appadmin/chat/GetMessages.json";
    private JSONObject body;
    private Context context;


    public ChatHistoryLoader(Context context, String room_id) {
        this.context = context;
        JSONObject body = new JSONObject();

        try {
            // If put throws, the exception is only printed and the empty body is still used.
            body.put("id", room_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        this.body = body;
    }


    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public JSONObject getBody() {
        return this.body;
    }

    @Override
    public boolean isRetryable() {
        // Marks the request as retryable for the BaseRequest machinery.
        return true;
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
    }

    @Override
    public void onError(Responses.NetworkFailure failure) {
        // Both failure kinds are only logged under the tag "FormSubmitRequest": network failures
        // with their JSON and other failures with their message.
        Log.d("FormSubmitRequest", "response: " + failure.getJson());
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        Log.d("FormSubmitRequest", "response: " + failure.getMessage());
    }
}
