/*
 * Stores one flag, whether the shake hint may be shown, in a private preferences file; it reads as
 * true until set, and both methods lock on the class.
 */
package de.galdebex.app.android.apptitan.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ShakeHintPrefs {

    private static String preferencesName = "de.galdebex.app.apptitan.app";

    public static synchronized boolean isShakeHintAllowed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return preferences.getBoolean("isshakehintallowed", true);
    }

    public static synchronized boolean setShakeHintAllowed(Context context, boolean isShakeHintAllowed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("isshakehintallowed", isShakeHintAllowed);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}
