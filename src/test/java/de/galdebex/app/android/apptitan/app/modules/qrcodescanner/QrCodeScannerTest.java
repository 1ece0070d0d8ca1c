/*
 * Robolectric tests that run the QR scanner tab inside the full app: each test starts MainActivity
 * against the StandIn rule's server, opens the tab by its title, and fakes camera results with
 * Camera.scan before reading the views back. Scans are stored as QrCodeScan rows. The list, its
 * favourites filter and its long-press menu all read and change those rows. The result screen
 * picks a button from the scanned value, and that button hands an Intent to another app. The
 * helpers text and listed read the result screen and the list back as plain strings.
 */
package de.galdebex.app.android.apptitan.app.modules.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.query.Select;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.database.QrCodeScan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Set in openScanner before each test; JUnit builds a fresh instance per test, so no activity
     * carries over between tests.
     */
    private MainActivity activity;

    @Before
    public void openScanner() {
        // The app must be running before AppRun.open can select the tab, so the order of these two
        // calls matters.
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "QR scanner");
    }

    @Test
    public void aScanIsStoredListedNewestFirstAndOpensItsResult() {
        // The intro text is part of the list view's header, so it is read from the list rather
        // than from a separate view.
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.qrcodescanner_listview)).contains(
                "Scan the QR codes on the town's notice boards and sights. Your scans are kept on this device."));
        // Only the prefix is checked because the URL goes on past the trailing slash after the
        // file name.
        assertTrue(Screen.imageUrl(activity.findViewById(R.id.qrcodescanner_apptitan_image))
                .startsWith(standIn.server.getBaseUrl() + "/fileproxy/qr_header.png/"));

        // After a scan the result screen opens; settle lets it appear before its text view is
        // read.
        Camera.scan(activity, R.id.qrcodescanner_new_scan_button, "first code");
        AppRun.settle();
        assertEquals("first code", text(R.id.qrcode_scanner_result));
        // Going back returns to the list, so the next scan starts from the list's button.
        activity.onBackPressed();
        AppRun.settle();
        Camera.scan(activity, R.id.qrcodescanner_new_scan_button, "second code");
        AppRun.settle();
        activity.onBackPressed();
        AppRun.settle();

        // Newest first: "second code" was scanned last and is listed on top.
        assertEquals(List.of("second code", "first code"), listed());
        ListView list = activity.findViewById(R.id.qrcodescanner_listview);
        // the header row above the scans takes neither taps nor long presses
        list.performItemClick(null, 0, 0);
        // False means the long press was not consumed, so no menu opens for the header row.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // Position 2 counts the header: 0 is the header, 1 is "second code", 2 is "first code", so
        // "first code" opens.
        list.performItemClick(null, 2, 0);
        AppRun.settle();
        assertEquals("first code", text(R.id.qrcode_scanner_result));
    }

    @Test
    public void aDeniedCameraIsAskedForAgainOnTheNextTap() {
        ShadowActivity.PermissionsRequest denied = Camera.deny(activity, R.id.qrcodescanner_new_scan_button);
        Camera.scan(activity, R.id.qrcodescanner_new_scan_button, "after all");
        // assertNotSame compares identity, so it proves the second tap made a new permission
        // request instead of leaving the denied one as the last.
        assertNotSame(denied, shadowOf(activity).getLastRequestedPermission());
        AppRun.settle();
        assertEquals("after all", text(R.id.qrcode_scanner_result));
    }

    @Test
    public void favouritesFilterAndDeletion() {
        // Scanned in this order, the list then shows new, middle, old from the top.
        for (String value : new String[] {"old", "middle", "new"}) {
            Camera.scan(activity, R.id.qrcodescanner_new_scan_button, value);
            AppRun.settle();
            activity.onBackPressed();
            AppRun.settle();
        }
        ListView list = activity.findViewById(R.id.qrcodescanner_listview);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, null, list).findViewById(R.id.scan_is_favorite_container).performClick();
        activity.findViewById(R.id.qrcodescanner_favorite_scans_button).performClick();
        // The favourites filter leaves only the scan marked above.
        assertEquals(List.of("middle"), listed());
        // Switching back to all scans shows new, middle, old again for the deletions below.
        activity.findViewById(R.id.qrcodescanner_all_scans_button).performClick();

        // Position 1 in the list, header included, is "new". True means the press was consumed and
        // the menu dialog opened.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first menu item deletes only the pressed scan, so "new" goes and middle, old remain.
        dialog.onItemSelected(dialog, new View(activity), 0, dialog.getItems().get(0), false);
        assertEquals(List.of("middle", "old"), listed());

        // Position 1 is now "middle"; this time the second menu item is chosen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.onItemSelected(dialog, new View(activity), 1, dialog.getItems().get(1), false);
        // The second item empties the whole list, not just the pressed scan.
        assertEquals(List.of(), listed());
        // Counting the table proves the rows were deleted from the database, not only hidden from
        // the list.
        assertEquals(0, Select.from(QrCodeScan.class).count());
    }

    @Test
    public void theResultIsClassifiedAndActedOn() throws Exception {
        // The vCard has no URI form, so its case below expects a content URI instead of a plain
        // value.
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Muster;Erika\nTEL:+49 1234 56781\nEND:VCARD";
        // scanned value, button, the action started and what it is given
        String[][] cases = {
                {"https://www.musterstadt.example/events", "Open website", Intent.ACTION_VIEW,
                        "https://www.musterstadt.example/events"},
                {"mailto:info@musterstadt.example", "Write email", Intent.ACTION_SEND, "info@musterstadt.example"},
                {"tel:+49123456780", "Call number", Intent.ACTION_DIAL, "tel:+49123456780"},
                {vcard, "Open contact", Intent.ACTION_VIEW, null},
                {"Market on Saturday", "Share text", Intent.ACTION_SEND, "Market on Saturday"}};
        // Registers a dialer so the "Call number" case has something to hand its intent to.
        Screen.installDialer(activity);
        for (String[] c : cases) {
            Camera.scan(activity, R.id.qrcodescanner_new_scan_button, c[0]);
            AppRun.settle();
            assertEquals(c[1], text(R.id.qrcode_scanner_result_button));
            activity.findViewById(R.id.qrcode_scanner_result_button).performClick();
            Intent started = Screen.handedOff(activity);
            // The scanned value is the failure message, so a failing case names itself.
            assertEquals(c[0], c[2], started.getAction());
            if (c[3] != null) {
                // The expected value is read from the data URI when there is one, otherwise from
                // the first EXTRA_EMAIL entry, otherwise from EXTRA_TEXT. For example, mailto
                // gives ACTION_SEND with no data, so the address comes from the email extra.
                assertEquals(c[3], started.getData() != null ? started.getDataString()
                        : started.hasExtra(Intent.EXTRA_EMAIL) ? started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                        : started.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                // shared through the app's FileProvider, readable by the app that opens it
                assertEquals("de.apptitan.mobileapi.z67p60.provider", started.getData().getAuthority());
                // Reads the shared file back through the ContentResolver; it must equal the
                // scanned vCard exactly.
                assertEquals(vcard, IOUtils.toString(activity.getContentResolver().openInputStream(started.getData()),
                        StandardCharsets.UTF_8));
            }
            // Back to the list so the next case scans from the same starting screen.
            activity.onBackPressed();
            AppRun.settle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The scan values the list shows, top first. */
    private List<String> listed() {
        ListView list = activity.findViewById(R.id.qrcodescanner_listview);
        List<String> values = new ArrayList<>();
        // Starting at getHeaderViewsCount skips the header. The upper bound and getItem both use
        // the outer adapter's positions, headers included.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            QrCodeScan scan = (QrCodeScan) list.getAdapter().getItem(i);
            // Items with id -1 are not stored scans and are left out, so only real scans are
            // listed.
            if (scan.getId() != -1) {
                values.add(scan.getScanValue());
            }
        }
        return values;
    }
}
