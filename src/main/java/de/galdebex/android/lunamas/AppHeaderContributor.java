/*
 * Adds two JSON objects to each payload it is given. "appheader" holds the app version, token,
 * device ids, messaging service, last update marker and any configured extra fields; "appregister"
 * holds the locale and device details. LunaMasClient calls addHeaders before the request data and
 * signature are added. JSON errors are logged, and the partly filled object is still returned.
 */
package de.galdebex.android.lunamas;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.util.UuidProvider;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHeaderContributor implements LunaMasClient.HeaderContributor {
    private final AppContext appContext;
    private Context context;

    public AppHeaderContributor(Context context, AppContext appContext) {
        this.appContext = appContext;
        this.context = context;
    }

    private JSONObject buildAppRegister() {
        JSONObject register = new JSONObject();
        try {
            register.put("locale", Locale.getDefault().getLanguage());
            register.put("osname", "android");
            register.put("ostype", "32bit");
            register.put("osversion", Build.VERSION.RELEASE);
            register.put("model", Build.MODEL);
            register.put("devicename", Build.DEVICE);
        } catch (JSONException e) {
            Log.e("DataProtocolListener", "JSONException: " + e.toString());
        }
        return register;
    }

    private JSONObject buildAppHeader(LunaMasClient client, BaseRequest request) {
        JSONObject header = new JSONObject();
        try {
            // appversion is the first put, so if the lookup of the app's own package fails the
            // header stays empty and none of the later fields are added.
            header.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            header.put("apptoken", client.getConfig().getAppToken());
            header.put("guid", UuidProvider.getUuid(appContext, request));
            header.put("migrate_to_guid", UuidProvider.getTmpUuid(appContext, request));
            header.put("cloudMessagingService", appContext.getMessagingService());
            // This falls back to a fixed timestamp string when no "lastupdate" property has been
            // stored.
            header.put("lastupdate", appContext.getPropertyOrDefault("lastupdate", "2013-01-01 00:00:00"));

            // Extra fields are written last, so a key such as "guid" among them replaces the value
            // set above.
            Hashtable<String, String> extraFields = client.getConfig().getExtraFields();
            for (String key : extraFields.keySet()) {
                header.put(key, extraFields.get(key));
            }
        } catch (JSONException e) {
            Log.e("DataProtocolListener", "JSONException: " + e.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return header;
    }

    @Override
    public void addHeaders(LunaMasClient client, JSONObject payload, BaseRequest request) {
        try {
            // Any existing "appheader" or "appregister" keys in payload are replaced.
            payload.put("appheader", buildAppHeader(client, request));
            payload.put("appregister", buildAppRegister());
        } catch (JSONException e) {
            Log.e("DataProtocolListener", "JSONException: " + e.toString());
        }

    }
}
