package de.galdebex.app.android.apptitan.app.request;

import android.content.Context;
import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.JsonResponse;
import de.galdebex.android.lunamas.response.Responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a PreviewToken from the server and parses the returned config and setup data to start app preview.
 */
public class PreviewTokenRequest extends BaseRequest
{

    private JSONObject json;
    private Context context;
    /**
     * This relative path is returned unchanged by getUrl.
     */
    private String tokenPath = "/api/v1.0/mobile/apptitan/app/PreviewTokenCrypt.json";
    private PreviewTokenListener listener;

    public PreviewTokenRequest(JSONObject json, Context context, PreviewTokenListener listener) {
        this.json = json;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Returns the url to send the request to
     *
     * @return tokenPath url
     */
    @Override
    public String getUrl() {
        return tokenPath;
    }

    /**
     * Logs network errors that occurred during requests and reports them as failures
     *
     * @param networkFailure {@link de.galdebex.android.lunamas.response.Responses.NetworkFailure}
     */
    @Override
    public void onError(Responses.NetworkFailure networkFailure) {
        // The listener is told as in onFail, so the preview start does not wait forever.
        Log.d("PreviewTokenRequest", "response: " + networkFailure.getJson());
        listener.onError(new Responses.FailureResponse(new JsonResponse(networkFailure.getJson())));
    }

    /**
     * Reports failures that happened along the preview app startup process
     *
     * @param failureResponse {@link de.galdebex.android.lunamas.response.Responses.FailureResponse}
     */
    @Override
    public void onFail(Responses.FailureResponse failureResponse) {
        Log.d("PreviewTokenRequest", "response: " + failureResponse.getMessage());
        listener.onError(failureResponse);
    }

    /**
     * Handles the server response retrieved.
     *
     * @param successResponse {@link de.galdebex.android.lunamas.response.Responses.SuccessResponse}
     */
    @Override
    public void onSuccess(Responses.SuccessResponse successResponse) {
        JSONObject response = successResponse.getJson();

        JSONObject setup = null;
        JSONObject config = null;
        try {
            // getJSONObject throws when the key is missing or not an object; if "setup" fails,
            // "config" is not read and both stay null.
            setup = response.getJSONObject("setup");
            config = response.getJSONObject("config");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener gets onSetup only when both objects exist and setup contains "tabs";
        // otherwise the response is dropped without any callback.
        if (setup == null || !setup.has("tabs") || config == null) return;

        listener.onSetup(config, setup);
    }

    @Override
    public JSONObject getBody() {
        // Sends the JSON given to the constructor, unchanged.
        return json;
    }

    /**
     * Returns either a preview token failer, or for successful requests the received app's config.
     */
    public interface PreviewTokenListener
    {
        /**
         * Is called when the request was successful and returns the retrieved server setup and config in JSONObject format
         * @param config the app's' config data
         * @param setup the app's' setup data
         */
        void onSetup(JSONObject config, JSONObject setup);

        /**
         * Handles error callback
         * @param failureResponse callback from request
         */
        void onError(Responses.FailureResponse failureResponse);
    }
}
