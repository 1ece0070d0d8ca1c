/*
 * Turns a JSON array of timeslots into one flat list of ScheduleItem entries off the main thread.
 * For each timeslot it adds a header item carrying the formatted date, then one entry per variant
 * with that date. doInBackground fills the schedules field, and onPostExecute hands the list to
 * callback on the main thread. The callback therefore must be assigned before execute is called.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.task;

import android.os.AsyncTask;

import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseSchedulesTask extends AsyncTask<String, Void, Void> {

    public ParseCallback callback = null;
    /**
     * Filled during doInBackground and read only in onPostExecute, after parsing is done.
     */
    private List<ScheduleItem> schedules;
    private JSONArray json;
    private String moduleId;

    public ParseSchedulesTask(JSONArray json, String moduleId) {
        this.json = json;
        this.moduleId = moduleId;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params is passed through but never read by parseSchedules. The list travels via the
        // schedules field, so the return value is always null.
        return parseSchedules(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void parseSchedules(String... params) {
        JSONArray variants;
        // Declared outside the loop so every variant of a timeslot reuses the date its header was
        // given.
        String date = "";
        ScheduleItem item;

        schedules = new ArrayList<>();

        // parse dates
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject timeslot = json.getJSONObject(i);

                // date
                JSONObject jDate = timeslot.getJSONObject("date");
                // Turns "yyyy-MM-dd HH:mm:ss" into "dd.MM.yyyy" and drops the time.
                // ScheduleAdapter parses that same pattern back for its section titles.
                date = DateUtil.parseAndFormat(jDate.getString("date"),
                        "yyyy-MM-dd HH:mm:ss",
                        "dd.MM.yyyy",
                        Locale.getDefault());

                // create header item
                item = new ScheduleItem();
                item.setDate(date);
                item.setHeader(true);
                // The header goes in before its variants, so in the flat list each date row
                // directly precedes its entries.
                schedules.add(item);

                // variants
                variants = timeslot.getJSONArray("variant");
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error in the timeslot skips all its variants. If only "variant" was
                // missing, the header is already added and stands alone.
                variants = null;
            }

            if (variants != null) {
                for (int j = 0; j < variants.length(); j++) {
                    try {
                        JSONObject variant = variants.getJSONObject(j);

                        item = new ScheduleItem();

                        // district + id
                        JSONObject jDistrict = variant.getJSONObject("district");
                        item.setDistrictId(jDistrict.getInt("id"));
                        item.setDistrictTitle(jDistrict.getString("title"));
                        item.setDate(date);
                        // Stored as the millisecond value from getTime() on the re-parsed day,
                        // written as a string.
                        item.setTimestamp(DateUtil.parseDate(date, "dd.MM.yyyy", Locale.getDefault()).getTime() + "");

                        // waste_type + id
                        JSONObject jWaste = variant.getJSONObject("waste_type");
                        item.setGarbageType(jWaste.getInt("id"));
                        item.setTitle(jWaste.getString("title"));

                        item.setModuleId(this.moduleId);

                        // Added last, so a variant that throws partway through is skipped whole
                        // and no half-filled item enters the list.
                        schedules.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    protected void deliverResult(Void result) {
        // Delivers the same list object filled in the background.
        callback.onParsed(schedules);
    }

    public interface ParseCallback {
        void onParsed(List<ScheduleItem> result);
    }
}
