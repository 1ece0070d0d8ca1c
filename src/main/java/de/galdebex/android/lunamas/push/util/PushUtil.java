/*
 * Static helpers for push handling: one reads the app's version code from the package manager, the
 * other flattens a push Bundle into the string map that PushMessage wraps.
 */
package de.galdebex.android.lunamas.push.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import de.galdebex.android.lunamas.push.model.PushMessage;

import java.util.HashMap;

/**
 * Class holding ony static util functions
 */
public class PushUtil {

    /**
     * Returns application version code.
     *
     * @param context android application context
     */
    public static int getAppVersion(Context context) {
        // A missing own package is rethrown as an unchecked RuntimeException, so callers need no
        // checked exception handling.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Parses PushMessage from google Bundle
     *
     * @param bundle push extras
     * @return parsed PushMessage or null if bundle is null
     */
    public static PushMessage parseMessage(Bundle bundle) {
        if (bundle == null) {
            Log.e("LunasMASPushUtil", "missing push extra data");
            return null;
        }

        // Keys of the nested "notification" bundle are copied first and top-level keys second, so
        // a top-level key replaces a notification key that maps to the same name; values that are
        // not strings are stored as null by getString.
        Bundle notification = bundle.getBundle("notification");
        HashMap<String, String> data = new HashMap<String, String>();

        if (notification != null) {
            for (String key : notification.keySet()) {
                // Strips the five-character "data." prefix, so "data.title" becomes "title".
                String okey = key.startsWith("data.") ? key.substring(5) : key;
                data.put(okey, notification.getString(key));
            }
        }
        for (String key : bundle.keySet()) {
            String okey = key.startsWith("data.") ? key.substring(5) : key;
            data.put(okey, bundle.getString(key));
        }
        return new PushMessage(data);
    }

}
