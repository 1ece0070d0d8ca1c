/*
 * Flattens a JSON array of collection dates into one list of display rows on a background thread,
 * then hands it to callback from onPostExecute. Each date becomes a header row followed by one row
 * per garbage variant. Each variant row is stamped with the district and module passed to the
 * constructor. callback must be set before execute.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.task;

import android.os.AsyncTask;

import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleLoadTask extends AsyncTask<String, Void, Void> {

    private JSONArray items;
    private int districtId;
    private String districtTitle;
    private String moduleId;

    public ScheduleCallback callback = null;

    private List<ScheduleItem> entries = new ArrayList();

    public interface ScheduleCallback {
        public void onLoaded(List<ScheduleItem> entries);
    }

    public ScheduleLoadTask(JSONArray items, int districtId, String districtTitle, String moduleId) {
        this.items = items;
        this.districtId = districtId;
        this.districtTitle = districtTitle;
        this.moduleId = moduleId;
    }

    @Override
    protected Void doInBackground(String... params) {

        for (int i = 0; i < items.length(); i++) {

            String date = "";
            JSONArray variants = null;
            try {

                JSONObject item = items.getJSONObject(i);
                // Keeps only the day part, reformatted to dd.MM.yyyy; the time in the source
                // string is dropped.
                date = DateUtil.parseAndFormat(item.getJSONObject("date").getString("date"), "yyyy-MM-dd HH:mm:ss",
                        "dd.MM.yyyy", Locale.getDefault() );
                // getJSONArray throws when "variant" is missing or not an array, which skips this
                // whole date through the outer catch.
                variants = item.getJSONArray("variant");

                // header row carrying the date, followed by one row per variant
                ScheduleItem headerItem = new ScheduleItem();
                headerItem.setDate( date );
                headerItem.setHeader(true);

                // A date with an empty variant array adds nothing, not even its header.
                if( variants != null && variants.length() != 0) {

                    // The header is added before its variants, so if variants fail to parse, the
                    // header may end up with fewer rows or none beneath it.
                    entries.add(headerItem);

                    for( int j=0; j<variants.length(); j++ ) {

                        // A bad variant skips only its own row; the others on the same date still
                        // load.
                        try {

                            JSONObject itemObj = variants.getJSONObject(j);

                            ScheduleItem scheduleItem = new ScheduleItem();

                            scheduleItem.setDistrictTitle( districtTitle );
                            scheduleItem.setDistrictId( districtId );
                            scheduleItem.setDate( date );

                            // The timestamp is parsed from the formatted day rather than the
                            // source string, so it depends only on the day.
                            Date jsDate = DateUtil.parseDate( date, "dd.MM.yyyy", Locale.getDefault() );
                            scheduleItem.setTimestamp( "" + jsDate.getTime() );

                            JSONObject variant = itemObj.getJSONObject("variant");
                            scheduleItem.setGarbageType( variant.getInt("id"));
                            scheduleItem.setTitle( variant.getString("title"));
                            scheduleItem.setModuleId( moduleId );

                            entries.add( scheduleItem );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute( Void param ) {
        deliverResult( param );
    }

    protected void deliverResult(Void param) {
        callback.onLoaded(entries);
    }
}
