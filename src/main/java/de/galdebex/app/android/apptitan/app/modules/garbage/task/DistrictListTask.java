/*
 * Turns a JSON array of district objects into District models on a background thread. It then
 * passes the list to callback on the main thread through onPostExecute and deliverResult. callback
 * has to be assigned before execute, and it is called even when the list is empty.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.task;

import android.os.AsyncTask;

import de.galdebex.app.android.apptitan.app.modules.garbage.model.District;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListTask extends AsyncTask<String, Void, Void> {

    private JSONArray items;
    private String moduleId;

    public DistrictCallback callback = null;

    private List<District> districts = new ArrayList();

    public interface DistrictCallback {
        public void onLoaded(List<District> districts);
    }

    public DistrictListTask(JSONArray items, String moduleId) {
        this.items = items;
        this.moduleId = moduleId;
    }

    @Override
    protected Void doInBackground(String... params) {

        for (int i = 0; i < items.length(); i++) {

            // Each entry is converted on its own: one without a "title" or with an "id" that can't
            // be read as an int is skipped. For example, three entries with the second missing
            // "title" yield two districts.
            try {

                JSONObject item = items.getJSONObject(i);

                District district = new District();
                district.setName(item.getString("title"));
                district.setId(item.getInt("id"));
                district.setModuleId(moduleId);

                districts.add(district);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute( Void param ) {
        deliverResult(param);
    }

    protected void deliverResult(Void param) {
        callback.onLoaded(districts);
    }
}
