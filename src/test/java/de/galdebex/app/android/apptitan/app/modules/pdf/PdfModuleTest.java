/*
 * Robolectric tests of the documents module. Downloads go through the system DownloadManager,
 * which Robolectric only records. finishDownload therefore stands in for it: it copies the last
 * request's URL to its destination, registers a cursor mapping the download id to the file path,
 * and broadcasts ACTION_DOWNLOAD_COMPLETE. installViewer registers an activity for PDF view
 * intents; when none is registered, the store is offered instead. Several tests change the
 * Documents entry's meta, such as sharing or header_image, before opening the tab, so the screen
 * built afterwards uses the changed values.
 */
package de.galdebex.app.android.apptitan.app.modules.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The documents tab: the list under its banner, download, cache, viewer and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PdfModuleTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Both are fetched once per test instance, so every request made during a test lands in the
     * same DownloadManager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Test
    public void listShowsTheDocumentsUnderTheBanner() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Documents");

        View screen = Screen.shown(activity).getView();
        // containsAll is used because other visible text, such as titles, may also be present.
        assertTrue(AppRun.visibleText(screen).containsAll(List.of("Town guide", "Bus timetable")));
        TitanImageView banner = (TitanImageView) screen.findViewById(R.id.recycler_header_image);
        // The banner URL is checked through the string form of the image controller.
        assertTrue(String.valueOf(banner.getImageView().getController()).contains("/fileproxy/documents-banner.png/w"));

        // a header image without a source is no banner
        AppRun.entry("Documents").getJson().getJSONObject("meta").put("header_image", new JSONObject());
        // Opening the tab again builds a new screen from the entry changed above.
        AppRun.open(activity, "Documents");
        // The banner view is absent from the tree, not merely hidden.
        assertNull(Screen.shown(activity).getView().findViewById(R.id.recycler_header_image));
    }

    @Test
    public void aTapDownloadsTheDocumentAndOpensItInAViewer() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        installViewer();
        // With sharing off, a tap downloads immediately without the share or view dialog.
        AppRun.entry("Documents").getJson().getJSONObject("meta").put("sharing", false);
        AppRun.open(activity, "Documents");

        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Town guide");
        // File-proxy documents are requested with an auth_token query parameter.
        assertTrue(lastDownload().getUri().toString().startsWith(standIn.server.getBaseUrl() + "/fileproxy/town-guide.pdf?auth_token="));
        finishDownload();
        Intent view = Screen.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data is a content URI, so the viewer needs the read grant to open it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The viewer receives exactly the bytes of the file the server holds, read back through
        // the content resolver.
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/server/data/files/town-guide.pdf")),
                IOUtils.toByteArray(app.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void aDownloadedUrlDocumentOpensFromTheCacheKeyItIsLookedUpBy() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        installViewer();
        AppRun.open(activity, "Documents");

        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Bus timetable");
        // When sharing is allowed, the negative button of the dialog chooses viewing.
        button(AlertDialog.BUTTON_NEGATIVE);
        // URL documents are downloaded from their own address, with no file proxy and no token.
        assertEquals(standIn.server.getBaseUrl() + "/content/documents/bus-timetable.pdf", lastDownload().getUri().toString());
        finishDownload();
        assertEquals("application/pdf", Screen.chosen(activity).getType());

        // The cache key is the decimal String.hashCode of the full document URL.
        String key = (standIn.server.getBaseUrl() + "/content/documents/bus-timetable.pdf").hashCode() + "";
        // The test polls because the copy into the cache with the pdf extension happens after the
        // viewer intent.
        StandIn.waitFor(() -> DiskCache.getInstance(null, null).contains(key, "pdf"));
        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Bus timetable");
        button(AlertDialog.BUTTON_NEGATIVE);
        // The request count is still one, so the second open was served from the cache without a
        // new download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("application/pdf", Screen.chosen(activity).getType());
    }

    @Test
    public void aFailedDownloadOrAMissingFileEndsTheProgressAndIsReportedOnce() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.entry("Documents").getJson().getJSONObject("meta").put("sharing", false);
        AppRun.open(activity, "Documents");

        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Town guide");
        // The progress dialog is captured before the download finishes, so its state can be
        // checked afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        // With a null path no cursor is registered, so the app sees a failed download with no
        // file.
        finishDownload(DownloadManager.STATUS_FAILED, null);
        assertFalse(progress.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());

        // the next download is reported as done, but its file is gone
        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Town guide");
        progress = ShadowDialog.getLatestDialog();
        // The status is successful, but the registered path points to a file that does not exist.
        finishDownload(DownloadManager.STATUS_SUCCESSFUL, "/gone/town-guide.pdf");
        assertFalse(progress.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Both failures show the same error toast, one per attempt.
        assertEquals("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withSharingAllowedTheDocumentCanBeShared() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Documents");

        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Town guide");
        // The positive button chooses sharing.
        button(AlertDialog.BUTTON_POSITIVE);
        finishDownload();
        Intent send = Screen.chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The stream is a content URI whose authority is the app package followed by ".provider".
        assertEquals("de.apptitan.mobileapi.z67p60.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void withoutAViewerTheStoreIsOffered() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.entry("Documents").getJson().getJSONObject("meta").put("sharing", false);
        AppRun.open(activity, "Documents");

        Screen.tap(activity.findViewById(R.id.pdf_module_list_view), "Town guide");
        finishDownload();
        // Nothing is started, because no activity can view PDFs; a dialog appears instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        button(AlertDialog.BUTTON_NEGATIVE);
        // Choosing the negative button of that dialog opens the store page of a PDF reader.
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Clicks a button on the latest alert dialog and lets the main looper settle.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        AppRun.settle();
    }

    /** A PDF viewer on the device. */
    private void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity");
        // The activity is registered first; the filter added after it lets ACTION_VIEW intents
        // with the PDF type resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private ShadowDownloadManager.ShadowRequest lastDownload() {
        // The last request sits at index count minus one.
        return shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
    }

    /**
     * What the system's download manager does: fetches the last enqueued download to its
     * destination, then reports it done, with the file's path where its provider keeps it.
     */
    private void finishDownload() throws Exception {
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        // The destination set on the request is where the app expects the downloaded file.
        File file = new File(request.getDestination().getPath());
        FileUtils.copyURLToFile(new URL(request.getUri().toString()), file);
        // The copied file's path is then reported as the download's file.
        finishDownload(DownloadManager.STATUS_SUCCESSFUL, file.getPath());
    }

    /** Reports the last enqueued download done with the status, and its file at path when there is one. */
    private void finishDownload(int status, String path) throws Exception {
        // The id is taken as the request's index, the same one lastDownload picks, so it must
        // match the id the app got when it enqueued the request.
        long id = shadowOf(downloads).getRequestCount() - 1;
        lastDownload().setStatus(status);
        if (path != null) {
            // The _data column of a one-row cursor carries the file path, registered under the URI
            // that getUriForDownloadedFile returns for this id.
            RoboCursor row = new RoboCursor();
            row.setColumnNames(List.of("_data"));
            row.setResults(new Object[][] {{path}});
            shadowOf(app.getContentResolver()).setCursor(downloads.getUriForDownloadedFile(id), row);
        }
        // The app hears about the download only through this broadcast carrying the id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Settling runs the app's receiver and any UI work it posts before the caller asserts.
        AppRun.settle();
    }
}
