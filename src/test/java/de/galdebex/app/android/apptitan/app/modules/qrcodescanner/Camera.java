package de.galdebex.app.android.apptitan.app.modules.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import org.robolectric.shadows.ShadowActivity;

/**
 * The device's camera for the scanner screens: it grants CAMERA when a screen asks for it (deny
 * refuses it once, through the system's permission dialog that answer stands for), and answers
 * the scanner that the screen starts as zxing-android-embedded's CaptureActivity does.
 */
public class Camera {

    /** Taps the screen's scan button and delivers the scanned contents (null: cancelled). */
    public static void scan(MainActivity activity, int scanButton, String contents) {
        activity.findViewById(scanButton).performClick();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents));
    }

    /**
     * Taps the screen's scan button and denies the camera it asks for, after which the system has
     * the app say why it needs it; returns the denied request.
     */
    public static ShadowActivity.PermissionsRequest deny(MainActivity activity, int scanButton) {
        activity.findViewById(scanButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        answer(activity, PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        return asked;
    }

    /** The system's permission dialog answers the activity's last request with the result for each permission. */
    public static void answer(Activity activity, int... results) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                                shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
