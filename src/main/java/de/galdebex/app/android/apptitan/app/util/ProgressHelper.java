/*
 * Keeps one app-wide progress dialog in a static field. Every show first dismisses the previous
 * one, so at most one is open, and the shorter overloads take their title and message from string
 * resources.
 */
package de.galdebex.app.android.apptitan.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import de.apptitan.mobileapi.app.R;

public class ProgressHelper {

    private static ProgressDialog dialog;

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second dismiss a no-op.
            dialog = null;
        }
    }

    public static void show(Context context) {
        Resources resources = context.getResources();
        show(context, resources.getString(R.string.progress_dialog_load_data_title), resources.getString(R.string.progress_dialog_load_data_message));
    }

    public static void show(Context context, String title) {
        Resources resources = context.getResources();
        show(context, title, resources.getString(R.string.progress_dialog_load_data_message));
    }

    public static void show(Context context, String title, String message) {
        dismiss();
        if (context != null) {
            // The true flag makes the dialog indeterminate; with a null context the old dialog is
            // still dismissed and no new one is shown.
            dialog = ProgressDialog.show(context, title, message, true);
        }
    }
}
