/*
 * Turns a JSON array of street objects into Street models off the main thread and hands the
 * finished list to a listener. doInBackground fills the streets field, and onPostExecute, which
 * AsyncTask runs afterwards on the UI thread, passes that same list to listener. listener must
 * therefore be set before execute. The string parameters and the Void results carry nothing.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.street.task;

import android.os.AsyncTask;

import de.galdebex.app.android.apptitan.app.modules.garbage.street.model.Street;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetListLoader extends AsyncTask<String, Void, Void> {

    private JSONArray jsonArray;
    /**
     * Filled during a single run, because an AsyncTask can be executed only once.
     */
    private List<Street> streets = new ArrayList<Street>();;
    private String moduleId;
    public StreetListCallback listener = null;

    public StreetListLoader(JSONArray jsonArray, String moduleId) {
        this.jsonArray = jsonArray;
        this.moduleId  = moduleId;
    }

    @Override
    protected Void doInBackground(String... params) {
        parseStreets(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverStreets(result);
    }

    protected Void parseStreets(String... params) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each entry needs title, district.title and district.id. If one is missing, the
                // get call throws and the catch skips that entry before add is reached. Example:
                // three entries where the second lacks "district" yield two streets, in their
                // original order.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Street street = new Street();
                street.setTitle(jsonObject.getString("title"));

                JSONObject district = jsonObject.getJSONObject("district");
                street.setDistrictTitle(district.getString("title"));
                street.setDistrictId(district.getInt("id"));
                // Every street carries the loader's moduleId, which the detail screen later needs.
                street.setModuleId(moduleId);

                streets.add(street);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    protected void deliverStreets(Void result) {
        listener.onStreetsLoaded(streets);
    }

    public interface StreetListCallback {
        public abstract void onStreetsLoaded(List<Street> streets);
    }
}
