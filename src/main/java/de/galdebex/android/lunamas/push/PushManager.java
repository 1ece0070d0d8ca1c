package de.galdebex.android.lunamas.push;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import de.galdebex.android.lunamas.AppContext;
import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.push.request.RegisterPushRequest;
import de.galdebex.android.lunamas.push.util.PushUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Central access point to register and work with push.
 * <p/>
 * Here tags are handled too.
 */
public class PushManager {

    /**
     * registration id received from GCM
     */
    private static String registrationId;

    /**
     * Send registration for push to LunaMAS Push Server
     * <p>
     * This is called when we got a push token from Google.
     */
    public static void sendRegistration() {

        // With no stored tags an empty list is used, so registration still sends an empty tags
        // array.
        List<String> tagList = LunaMasApplication.getInstance().getAppContext()
                .getPropertyListOrDefault("push_tags", new ArrayList<String>());

        // The set drops duplicate entries before the tags are sent.
        HashSet<String> tagSet = new HashSet<String>(tagList);

        // registrationId is the static value set by the last token request, so this must run only
        // after one of them has assigned it.
        Log.d("LunaMASPush", String.format("registering push with given token %s and tags %s", registrationId, tagSet.toString()));
        // now we have a gcm token, so let's register it.
        new RegisterPushRequest()
                .setApp(LunaMasApplication.getInstance())
                .setToken(registrationId)
                .setTags(tagSet)
                .send();
    }

    /**
     * requests a token from GCM or Firebase (depends on whether a FirebaseApp is available). Then saves it
     * and registers it on LunaMAS Backend
     *
     * @param app LunaMasApplication
     */
    public static void requestToken(final LunaMasApplication app) {
        // now we can try to get a new token
        if(app.getFirebaseApp() != null) {
            // A FirebaseApp takes precedence; the return keeps the InstanceID request from also
            // running.
            requestTokenFirebase(app);
            return;
        }
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    InstanceID instanceID = InstanceID.getInstance(app.getApplication());
                    // This runs on a background thread and writes the static field that
                    // onPostExecute and sendRegistration later read on the main thread.
                    registrationId = instanceID.getToken(app.getAppName(), "GCM", null);
                    msg = "Device registered, registration ID=" + registrationId;

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                // Only the success message contains "ID="; a failed request yields "Error :..."
                // and nothing is saved or sent.
                if(msg.contains("ID=") && !msg.equals("do_not_send")) {
                    // save Registration Id
                    PushManager.saveRegistrationId(registrationId);
                    // send token to backend
                    PushManager.sendRegistration();
                }

                Log.d("a", msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Tags are trimmed before comparing and storing, so " news" and "news" count as one tag.
     * Nothing is re-registered here; the change reaches the backend at the next sendRegistration,
     * which reads the same push_tags list.
     */
    public static void addTag(LunaMasApplication app, String tag) {
        AppContext appContext = app.getAppContext();
        // retrieve tags from appContext
        List<String> tagList = appContext.getPropertyList("push_tags");

        if (tagList == null) {
            tagList = new ArrayList<String>();
        }

        // add tag if not already present
        if (!tagList.contains(tag.trim())) {
            tagList.add(tag.trim());
        }

        // Save tags in app context
        appContext.setPropertyList("push_tags", tagList);
    }

    public static void removeTag(LunaMasApplication app, String tag) {
        AppContext appContext = app.getAppContext();
        // retrieve tags from appContext
        List<String> tagList = appContext.getPropertyList("push_tags");

        if (tagList == null) {
            tagList = new ArrayList<String>();
        }

        // remove tag if present
        if (tagList.contains(tag.trim())) {
            // remove(Object) drops only the first match, which is enough because addTag never
            // stores a duplicate.
            tagList.remove(tag.trim());
        }

        // Save tags in app context
        appContext.setPropertyList("push_tags", tagList);
    }

    /**
     * Saves registration id and versionCode to application preferences
     *
     * @param registrationId registration id received from Google
     */
    public static void saveRegistrationId(String registrationId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LunaMasApplication.getInstance().getApplication());
        int appVersion = PushUtil.getAppVersion(LunaMasApplication.getInstance().getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, so the id and version code are stored together before
        // sendRegistration runs.
        editor.commit();
    }

    /**
     * Requests a push token with firebase and saves it
     *
     * @param app LunaMasApplication
     */
    public static void requestTokenFirebase(final LunaMasApplication app) {
        // Same flow as requestToken; only the token source differs.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try{
                    FirebaseApp firebaseApp = app.getFirebaseApp();
                    registrationId = FirebaseInstanceId.getInstance(firebaseApp).getToken(firebaseApp.getOptions().getGcmSenderId(), "GCM");
                    msg = "Device registered, registration ID=" + registrationId;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                if(msg.contains("ID=") && !msg.equals("do_not_send")) {
                    // save Registration Id
                    PushManager.saveRegistrationId(registrationId);
                    // send token to backend
                    PushManager.sendRegistration();
                }

                Log.d("a", msg);
            }
        }.execute(null, null, null);
    }

}
