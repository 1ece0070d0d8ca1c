/*
 * Stores string and string-list properties in the host application's default SharedPreferences,
 * and fixes once, at construction, which cloud messaging service name the app reports. Every read
 * and write opens the default preferences of the Application taken from LunaMasApplication, so
 * instances sharing that Application see the same values. Lists are kept as JSON array text under
 * a single key, so getProperty on a list key returns that text.
 */
package de.galdebex.android.lunamas;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppContext {

    private Application application;
    private LunaMasApplication lunaMasApplication;
    private String messagingService;

    public AppContext(LunaMasApplication lunaMasApplication) {
        this.application = lunaMasApplication.getApplication();
        this.lunaMasApplication = lunaMasApplication;
        // The service is chosen once here: "fcm" when a FirebaseApp is set, else "adm" when ADM is
        // enabled, else "gcm". Later changes on LunaMasApplication are not seen.
        this.messagingService = "gcm";
        if (lunaMasApplication.getFirebaseApp() != null) {
            this.messagingService = "fcm";
        } else if (lunaMasApplication.isAdmEnabled()) {
            this.messagingService = "adm";
        }
    }

    public Application getApplication() {
        return application;
    }

    public String getProperty(String key) {
        return this.getPropertyOrDefault(key, null);
    }

    public void setProperty(String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = sp.edit();

        // A null value deletes the key, so a later getPropertyOrDefault returns its default rather
        // than a stored null.
        if (value == null) {
            Log.d("LunaMASAppContext", String.format("remove null property %s", key));
            editor.remove(key);
        } else {
            Log.d("LunaMASAppContext", String.format("set property %s: %s", key, value));
            editor.putString(key, value);
        }
        // commit writes synchronously before returning, so a read right after this call sees the
        // value.
        editor.commit();
    }

    public void setPropertyList(String key, List<String> value) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = sp.edit();

        if (value == null) {
            Log.d("LunaMASAppContext", String.format("remove null property list %s", key));
            editor.remove(key);
        } else {
            Log.d("LunaMASAppContext", String.format("set property %s: %s", key, value));
            // The list is stored as JSON array text: a list of a and b is stored as ["a","b"]. An
            // empty list becomes "[]" and reads back as an empty list, not as the default.
            editor.putString(key, new JSONArray(value).toString());
        }
        editor.commit();
    }

    public LunaMasApplication getLunaMasApplication() {
        return lunaMasApplication;
    }

    public String getPropertyOrDefault(String key, String defaultString) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        return sp.getString(key, defaultString);
    }

    public List<String> getPropertyList(String key) {
        return getPropertyListOrDefault(key, null);
    }

    public List<String> getPropertyListOrDefault(String key, List<String> defaultList) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());

        String value = sp.getString(key, "");
        // A missing key and a stored empty string both yield defaultList.
        if (value.equals("")) { return defaultList; }

        try {
            JSONArray listJson = new JSONArray(value);
            List<String> list = new ArrayList<String>();

            for (int i=0; i<listJson.length(); i++) {
                list.add(listJson.getString(i));
            }
            return list;
        } catch (JSONException e) {
            Log.e("LunaMASAppContext", "cant read property list: " + key);
            return defaultList;
        }
    }

    public String getMessagingService() {
        return messagingService;
    }
}
