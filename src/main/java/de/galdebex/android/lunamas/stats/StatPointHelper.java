package de.galdebex.android.lunamas.stats;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.request.StatPointRequest;
import de.galdebex.android.lunamas.response.Responses;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatPointHelper {
	private LunaMasApplication config;
	private long lastStatTime;

	public StatPointHelper(LunaMasApplication aConfig) {
		config = aConfig;
	}

	/**
	 * Passing null removes the key, so loadJsonArray then falls back to "[]".
	 */
	private boolean saveJsonArray(String aJSonArrayText) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(config.getApplication()).edit();
    editor.putString("statpointjsonarraystring", aJSonArrayText);
    return editor.commit();
  }

  private String loadJsonArray() {
    return PreferenceManager.getDefaultSharedPreferences(config.getApplication()).getString("statpointjsonarraystring", "[]");
  }

	/**
	 * Sends all stored points in one request. The sent points are removed only in onSuccess, so a
	 * failed send keeps them for the next flush. Unparsable stored text sends nothing and is left
	 * as is.
	 */
	public void flush() {
		JSONArray jarray = new JSONArray();
    String jsonString = loadJsonArray();
    if (jsonString != null) {
      try {
        jarray = new JSONArray(jsonString);
      } catch (JSONException e) {
        return;
      }
    }
    if (jarray.length() > 0) {
      final int sentCount = jarray.length();
      config.getClient().send(new StatPointRequest(jarray) {
        @Override
        public void onSuccess(Responses.SuccessResponse aResponse) {
          super.onSuccess(aResponse);
          // remove the sent stat points: addStat only appends, so they are the first sentCount
          // ones, and points added while the request was on its way stay for the next flush
          try {
            JSONArray stored = new JSONArray(loadJsonArray());
            for (int i = 0; i < sentCount; i++) {
              stored.remove(0);
            }
            StatPointHelper.this.saveJsonArray(stored.toString());
          } catch (JSONException e) {
            StatPointHelper.this.saveJsonArray(null);
          }
        }
      });
    }
	}

	/**
	 * Sends through the server settings that are active now (a preview app runs on its own).
	 */
	public void refresh() {
		config = LunaMasApplication.getInstance();
	}

	/**
	 * lastStatTime lives only in memory and is set by every stat. A "launch" within 1,800,000 ms
	 * (30 minutes) of any stat from this instance is dropped.
	 */
	public void addStat(String aType, String aName, String aValue) {
    // skip repeated launch stats within 30 minutes
    if ("launch".equals(aName) && lastStatTime != 0 && (System.currentTimeMillis()-lastStatTime) < 30*60*1000) {
      return;
    }
    Log.d("StatPointHelper", String.format("Created the stat point: %s", aName));

    JSONArray jarray = new JSONArray();
    String jsonString = loadJsonArray();
    if (jsonString != null) {
      try {
        // Unparsable stored text is replaced by a fresh array on the next save.
        jarray = new JSONArray(jsonString);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    JSONObject obj = new JSONObject();
    try {
      if (aType != null)
      {
        obj.put("type", aType);
      }
      if (aName != null) {
        obj.put("name", aName);
      }
      if (aValue != null) {
        obj.put("value", aValue);
      }

      // Timestamps are UTC, formatted yyyy-MM-dd HH:mm:ss.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      obj.put("generated", sdf.format(new Date()));

      jarray.put(obj);

      saveJsonArray(jarray.toString());

      lastStatTime = System.currentTimeMillis();
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
	}
}
