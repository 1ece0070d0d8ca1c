/*
 * Turns a JSON array of districts into a flat list of Reminder rows on a background thread, then
 * hands that list to a listener on the main thread. Each district with a non-empty "reminders"
 * array adds one header row, holding only its title and the header flag, followed by one row per
 * variant with the district title, district id, variant id, variant title and module id.
 * doInBackground fills the reminders field, and onPostExecute passes it on through deliverResult,
 * so listener must be assigned before the task finishes. A JSON error is printed and skips only
 * the district or variant where it occurred.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.load;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model.Reminder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadRemindersTask extends AsyncTask<String, Void, Void>{

    private String moduleId;
    private JSONArray districts;
    private List<Reminder> reminders;
    /**
     * Stays null until a caller assigns it; deliverResult calls it without a check.
     */
    public RemindersListener listener = null;

    public LoadRemindersTask(JSONArray districts, String moduleId) {
        this.districts = districts;
        this.moduleId = moduleId;
    }

    public interface RemindersListener {
        public void onRemindersLoaded(List<Reminder> items);
    }

    @Override
    protected Void doInBackground(String... params) {
        // The varargs are not read; the task's only input is what the constructor received.
        reminders = new ArrayList<Reminder>();


        for (int i = 0; i < districts.length(); i++) {
            Reminder r = new Reminder();
            JSONObject district;
            // These defaults never reach a row: "id" is read before "reminders", so if reading the
            // id fails, jsonArray stays null and the district is skipped.
            int districtId = -1;
            String districtTitle = "";
            JSONArray jsonArray = null;
            try {
                district = districts.getJSONObject(i);
                districtTitle = district.getString("title");
                districtId = district.getInt("id");
                r.setDistrictTitle(districtTitle);
                // The header entry carries only the title and the header flag; its ids stay 0.
                r.setDistrictHeader(true);
                jsonArray = district.getJSONArray("reminders");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A district entry is listed only if it has reminders, followed by them.
            if (jsonArray != null && jsonArray.length() != 0) {
                reminders.add(r);
                // A variant that fails to parse is skipped on its own, after the header was
                // already added; for example, a district with two variants where the second lacks
                // "title" yields the header plus one variant row.
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        JSONObject variant = jsonArray.getJSONObject(j);
                        Reminder reminder = new Reminder();
                        reminder.setDistrictTitle(districtTitle);
                        reminder.setDistrictId(districtId);
                        reminder.setVariantId(variant.getInt("id"));
                        reminder.setTitle(variant.getString("title"));
                        reminder.setModuleId(moduleId);
                        reminders.add(reminder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // The result is not returned here; it travels to the main thread through the reminders
        // field.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void data) {
        // onPostExecute runs on the main thread, so the listener may touch views directly.
        listener.onRemindersLoaded(reminders);
    }
}
