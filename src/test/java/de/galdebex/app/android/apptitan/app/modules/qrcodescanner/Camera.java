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
 * The device's camera for the scanner screens: it grants CAMERA when a screen asks for it, and
 * answers the scanner that the screen starts as zxing-android-embedded's CaptureActivity does.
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
}
