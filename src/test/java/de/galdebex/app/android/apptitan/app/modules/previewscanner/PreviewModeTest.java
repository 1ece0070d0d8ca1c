/*
 * Tests the preview scanner tab. A scanned token makes the server answer with a preview app;
 * TitanApp then swaps its config for the preview's and shows its tabs. A shake opens a menu to
 * reload or leave the preview, and leaving restores the app's own config and restarts
 * MainActivity. Further tests cover forms while previewing, asking again for a denied camera, the
 * error dialog for an unknown token or an unreachable server, and the list of saved scans kept
 * with Sugar ORM. Each test starts on the Preview tab opened in openPreview.
 */
package de.galdebex.app.android.apptitan.app.modules.previewscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.orm.query.Select;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.database.PreviewScan;
import de.galdebex.app.android.apptitan.app.modules.qrcodescanner.Camera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PreviewModeTest {

    /** A preview app that the stand-in's data folder holds (preview_apps.json). */
    private static final String TOKEN = "PREVIEW-BAKERY-7F3K";

    /**
     * Runs the server that answers preview requests and form submissions for each test.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;
    private TitanApp app;

    @Before
    public void openPreview() {
        // The app starts on the server and the Preview tab is opened before each test, so scan
        // buttons can be tapped at once.
        activity = AppRun.start(standIn.server);
        app = TitanApp.getInstance();
        AppRun.open(activity, "Preview");
    }

    @Test
    public void aScannedTokenRunsThePreviewAppUntilItIsLeft() {
        // Kept to check by identity that the preview swaps the config out and that leaving puts
        // this exact object back.
        LunaMasApplication own = app.getConfig();
        Camera.scan(activity, R.id.scanner_new_scan_button, TOKEN);
        // The preview loads without the test waiting on it, so the test polls until the scanner
        // reports it active.
        StandIn.waitFor(() -> app.getPreviewScanner().isActive());
        assertEquals(List.of("Our bakery", "Order cake"), Screen.tabs(activity));
        assertNotSame(own, app.getConfig());
        // The preview config still points at the test server, so the preview's tabs and data come
        // from it.
        assertEquals(standIn.server.getBaseUrl(), app.getConfig().getBaseUrl());
        // A successful scan saves a PreviewScan row with the app's name and the scanned token.
        PreviewScan scan = Select.from(PreviewScan.class).first();
        assertEquals("Bakery Korn", scan.getAppName());
        assertEquals(TOKEN, scan.getScanValue());
        // Opening a preview shows exactly one shake hint, the dialog with the hint checkbox.
        assertEquals(1, shakeHints().size());
        shakeHints().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the app goes to the background and comes back after the detection started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Pause and resume check that the detection still reacts after the activity comes back.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        shake();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // reload the preview
        // Reloading runs the scan again, which saves a second PreviewScan row.
        StandIn.waitFor(() -> Select.from(PreviewScan.class).count() == 2);
        // Still one hint: the reload shows no new shake hint.
        assertEquals(1, shakeHints().size());

        shake();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // leave it
        // Leaving finishes the activity and restores the app's own config before the restart.
        assertTrue(activity.isFinishing());
        assertSame(own, app.getConfig());
        Intent restart;
        // Other activities may have been started on the way; the loop skips them until the intent
        // for MainActivity.
        do {
            restart = shadowOf(activity).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(restart.getComponent().getClassName()));
        // The restart intent is used to build and set up the new MainActivity.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppRun.settle();
        // The restarted app shows the app's own tabs again, none of the preview's.
        assertEquals(List.of("News", "Welcome", "Website", "Service", "More"), Screen.tabs(restarted));
    }

    @Test
    public void formsSendNothingWhilePreviewing() {
        List<Object> sent = new ArrayList<>();
        // Records every submission and answers success, so an empty list proves no request went
        // out.
        standIn.server.addEndpoint("/api/v1.0/mobile/appadmin/form/Submit.json", call -> {
            sent.add(call.data);
            return StandInServer.answer(true);
        });
        Camera.scan(activity, R.id.scanner_new_scan_button, TOKEN);
        StandIn.waitFor(() -> app.getPreviewScanner().isActive());
        // The hint is dismissed before the form tab is opened.
        shakeHints().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.open(activity, "Order cake");
        ((View) activity.findViewById(R.id.module_form_submit_button).getParent()).performClick();
        AppRun.settle();
        // Instead of sending, the form shows the preview notice as a toast.
        assertEquals(activity.getString(R.string.form_module_request_preview), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aDeniedCameraIsAskedForAgainOnTheNextTap() {
        // The denial leaves CAMERA ungranted, so the next scan finds the permission missing and
        // asks again.
        ShadowActivity.PermissionsRequest denied = Camera.deny(activity, R.id.scanner_new_scan_button);
        Camera.scan(activity, R.id.scanner_new_scan_button, TOKEN);
        // A new request object shows the second tap really asked again.
        assertNotSame(denied, shadowOf(activity).getLastRequestedPermission());
        StandIn.waitFor(() -> app.getPreviewScanner().isActive());
    }

    @Test
    public void anUnknownTokenShowsTheErrorDialog() {
        Camera.scan(activity, R.id.scanner_new_scan_button, "PREVIEW-UNKNOWN");
        // The title is checked too, as another alert dialog may already be the latest one.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Preview not found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("This code does not open a preview.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(app.getPreviewScanner().isActive());
        // A failed scan saves no PreviewScan row.
        assertEquals(0, Select.from(PreviewScan.class).count());

        // a request that reaches no server ends in the same dialog
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the server stopped, the preview request reaches nothing.
        standIn.server.stop();
        Camera.scan(activity, R.id.scanner_new_scan_button, TOKEN);
        // Waits for a new dialog instance, not the one already dismissed, with the same title.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notFound
                && "Preview not found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(app.getPreviewScanner().isActive());
    }

    @Test
    public void earlierScansAreListedFavouredAndDeleted() {
        // Increasing dates let the newest-first order below be checked: the 3,000 ms scan comes
        // first.
        store("Bakery Korn", 1_000L);
        store("Flower shop Rosa", 2_000L);
        store("Cycle repair Speiche", 3_000L);
        AppRun.open(activity, "Preview");
        assertEquals(List.of("Cycle repair Speiche", "Flower shop Rosa", "Bakery Korn"), listed());
        ListView list = activity.findViewById(R.id.previewscanner_listview);
        // the header row above the scans takes neither taps nor long presses
        list.performItemClick(null, 0, 0);
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // The wrapped adapter has no header, so its index 2 is the third scan, the oldest.
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(2, null, list);
        // The row shows the app name and the stored millisecond date formatted as day, month, year
        // and time.
        assertEquals(List.of("Bakery Korn", "Scanned on 01.01.1970 00:00Uhr"), AppRun.visibleText(row));

        row.findViewById(R.id.scan_is_favorite_container).performClick();
        // The favourites filter then shows only the scan just marked.
        activity.findViewById(R.id.previewscanner_favorite_scans_button).performClick();
        assertEquals(List.of("Bakery Korn"), listed());
        activity.findViewById(R.id.previewscanner_all_scans_button).performClick();

        // List position 2, counting the header at 0, is the second scan; option 0 deletes only
        // that one.
        deleteOption(list, 2, 0);
        assertEquals(List.of("Cycle repair Speiche", "Bakery Korn"), listed());
        // Position 1 is the top scan; option 1 empties both the list and the table, so it deletes
        // every scan.
        deleteOption(list, 1, 1);
        assertEquals(List.of(), listed());
        assertEquals(0, Select.from(PreviewScan.class).count());
    }

    private static void store(String appName, long date) {
        PreviewScan scan = new PreviewScan();
        scan.setAppName(appName);
        scan.setScanValue(TOKEN);
        scan.setScanDate(date);
        scan.setIsFavorite(false);
        // Saved straight to the database; the tab shows it only when opened again, as the test
        // then does.
        SugarRecord.save(scan);
    }

    /** A long press on the list position, and the delete option chosen in its dialog. */
    private void deleteOption(ListView list, int position, int option) {
        // Calls the long-press listener directly, since the row views are not needed to reach the
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Feeds the chosen index to the MaterialDialog's selection callback, as tapping that item
        // would.
        dialog.onItemSelected(dialog, new View(activity), option, dialog.getItems().get(option), false);
    }

    /** The app names the list shows, top first. */
    private List<String> listed() {
        ListView list = activity.findViewById(R.id.previewscanner_listview);
        List<String> names = new ArrayList<>();
        // Starts after the header views, so positions match the adapter's items.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            PreviewScan scan = (PreviewScan) list.getAdapter().getItem(i);
            // Items with id -1 are not saved scans and are left out.
            if (scan.getId() != -1) {
                names.add(scan.getAppName());
            }
        }
        return names;
    }

    /** The shake hints shown so far. */
    private static List<AlertDialog> shakeHints() {
        List<AlertDialog> hints = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Hints are told apart from other dialogs by their checkbox view.
            if (dialog.findViewById(R.id.dialog_preview_shakehint_checkbox) != null) {
                hints.add((AlertDialog) dialog);
            }
        }
        return hints;
    }

    /**
     * Shakes the device: the shake detection starts 3 s after a preview opened, then three strong
     * accelerometer spikes follow each other.
     */
    private void shake() {
        // Idles past the three-second start delay so the detection is listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int axis = 0; axis < 3; axis++) {
            float[] values = new float[3];
            // Each event puts 20 on one axis only: x, then y, then z.
            values[axis] = 20f;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
    }
}
