/*
 * Describes the ping request: its path is fixed, it may be retried, and a success moves the
 * temporary UUID over through UuidProvider using the app context. The two private helpers fill the
 * JSON body with a settings object and with module and update-ID sections, creating the body on
 * demand.
 */
package de.galdebex.android.lunamas.request;

import android.util.Log;

import de.galdebex.android.lunamas.AppContext;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.UuidProvider;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingRequest extends BaseRequest {

    private String url;
    private JSONObject body;
    private Map<String, Integer> updateIds;
    private ArrayList<Map<String, String>> settingList;
    private AppContext context;

    public PingRequest(AppContext context){
        super();
        this.context = context;
        this.url = "/sdkHandler/ping";
        if(settingList != null)
            addSettings();
        if(updateIds != null)
            addUpdateIds();

    }

    /**
     * Each key of each map becomes settings.key = {"value": v}, and a later map with the same key
     * overwrites an earlier one, e.g. [{"lang":"de"},{"lang":"en"}] yields
     * {"settings":{"lang":{"value":"en"}}}; on a JSONException no settings key is added.
     */
    private void addSettings() {
        // Created on demand so either helper can run first and both write into the same object.
        if(body == null){
            body = new JSONObject();
        }
        try {
            JSONObject jsSettings = new JSONObject();
            for (Map<String, String> setting: settingList){
                for(String key : setting.keySet()) {
                    JSONObject settingVal = new JSONObject();
                    settingVal.put("value", setting.get(key));
                    jsSettings.put(key, settingVal);
                }
            }
            body.put("settings", jsSettings);
            Log.d("LunaMASPingRequest", "LunaMASPingRequest success");
        } catch (JSONException e) {
            Log.e("LunaMASPingRequest", "JSONException: " + e);
        }
    }


    /**
     * Always lists the single module "entity" and one entry per map key, e.g. {"news":3} yields
     * {"modules":["entity"],"updateIDs":{"entity":[{"update_id":3,"entity":"news"}]}}. A
     * JSONException inside the loop leaves modules set but updateIDs absent.
     */
    private void addUpdateIds() {
        if(body == null){
            body = new JSONObject();
        }

        try {
            ArrayList<String> entities = new ArrayList<String>();
            entities.add("entity");
            body.put("modules", new JSONArray(entities));

            JSONObject jsIds = new JSONObject();
            ArrayList<JSONObject> jsEntityIds = new ArrayList<JSONObject>();
            for(String entity : updateIds.keySet()) {
                JSONObject jsEntity = new JSONObject();
                jsEntity.put("update_id", updateIds.get(entity));
                jsEntity.put("entity", entity);
                jsEntityIds.add(jsEntity);
            }
            jsIds.put("entity", new JSONArray(jsEntityIds));
            body.put("updateIDs", jsIds);
        } catch (JSONException e) {
            Log.e("LunaMASPingRequest", "JSONException: " + e);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void onError(Responses.NetworkFailure failure) {
        Log.e("LunaMASPingRequest", "LunaMASPingRequest error");
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        Log.e("LunaMASPingRequest", "LunaMASPingRequest fail");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse success) {
        // Only the success path touches the UUID; errors and failures just log.
        UuidProvider.migrateTmpUuid(context);
        Log.d("LunaMASPingRequest", "LunaMASPingRequest success");
    }

    @Override
    public JSONObject getBody() {
        return body;
    }

    @Override
    public String getName(){
        return "PingRequest";
    }

    @Override
    public boolean isRetryable(){
        return true;
    }
}
