/*
 * Drives the form tab under Robolectric on a 360x800 dp screen, with the StandIn rule's server
 * receiving the submissions. Fields, labels and the submit row are built from the tab's parameter
 * object. Tests fill them through the views helper, which collects views of one type depth-first,
 * so fields().get(0) is the first text field in layout order. Submitting is refused in turn for
 * empty required fields, no network, preview mode and a server refusal, and then accepted with a
 * gallery image. The nested MediaStoreProvider is registered under the media store authority, so
 * gallery picks and camera captures resolve to files the test controls.
 */
package de.galdebex.app.android.apptitan.app.modules.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.modules.form.fragment.FormFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FormModuleTest {

    /**
     * A new rule instance, and so a new server, is made for each test; keptList reads what that
     * server stored.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    private void openForm() {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Form");
    }

    @Test
    public void fieldsComeFromTheConfigAndKeepTheirValuesWhenTheScreenIsRebuilt() throws Exception {
        openForm();
        List<String> text = AppRun.visibleText(form());
        // Passing the texts as the message shows the full list when the check fails; the asterisk
        // marks required labels.
        assertTrue(text.toString(), text.containsAll(List.of("I agree that my details are stored *", "Photo",
                "Choose image", "Send request")));
        assertEquals("Name *", fields().get(0).getHint().toString());
        assertEquals("Your request *", fields().get(1).getHint().toString());

        fields().get(0).setText("Anna Berg");
        views(form(), CheckBox.class).get(0).setChecked(true);
        activity.recreate();
        AppRun.settle();
        // recreate replaces the activity, so the old reference is stale and the current one is
        // fetched from TitanApp before the fields are read again.
        activity = (MainActivity) TitanApp.getInstance().getMainActivity();
        assertEquals("Anna Berg", fields().get(0).getText().toString());
        assertTrue(views(form(), CheckBox.class).get(0).isChecked());

        // a form without a "submit" object still gets its submit row, under the default title
        AppEntry entry = AppRun.entry("Form");
        // The entry's JSON is copied, so removing submit leaves the shared entry untouched.
        JSONObject tab = new JSONObject(entry.getJson().toString());
        tab.getJSONObject("parameter").remove("submit");
        activity.showFragment(FormFragment.newInstance("Form", tab), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        // Absenden is the default submit title used when no submit object is given.
        assertTrue(AppRun.visibleText(form()).contains("Absenden"));
    }

    @Test
    public void submitIsRefusedWhenRequiredFieldsAreEmptyOfflineInPreviewOrByTheServer() {
        openForm();
        fields().get(0).setText("Anna Berg");
        fields().get(1).setText("The street light in Lindenweg 4 is broken.");
        submit();
        // the consent box was never touched
        assertEquals(string(R.string.form_module_required_fields_empty), ShadowToast.getTextOfLatestToast());

        CheckBox consent = views(form(), CheckBox.class).get(0);
        // Ticking and then unticking gives the box a value, false, so the next refusal comes from
        // the offline check and not from the required-field check.
        consent.setChecked(true);
        consent.setChecked(false);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device offline; the saved network is restored so that
        // later submits can go out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit();
        assertEquals(string(R.string.network_unavailable_long), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // While preview mode is active, submitting is refused with the preview message; it is
        // switched off again afterwards.
        TitanApp.getInstance().getPreviewScanner().setActive(true);
        submit();
        assertEquals(string(R.string.form_module_request_preview), ShadowToast.getTextOfLatestToast());
        TitanApp.getInstance().getPreviewScanner().setActive(false);

        // a required field typed and then cleared holds nothing
        for (EditText field : fields()) {
            // Each field in turn is emptied, submitted and refilled. The toast is reset before the
            // next field so that a stale toast cannot pass its check.
            String typed = field.getText().toString();
            field.setText("");
            submit();
            assertEquals(string(R.string.form_module_required_fields_empty), ShadowToast.getTextOfLatestToast());
            field.setText(typed);
            ShadowToast.reset();
        }

        // an unticked box passes the app's check ("false" is a value), the server wants it ticked
        submit();
        // Waits for the server's refusal toast. The server kept nothing, and the form keeps the
        // typed values after the refusal.
        StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("required field missing"));
        assertTrue(standIn.keptList("form_submissions").isEmpty());
        assertEquals("Anna Berg", fields().get(0).getText().toString());
    }

    @Test
    public void submitSendsTheValuesAndTheGalleryImageThenShowsAFreshForm() throws Exception {
        openForm();
        fields().get(0).setText("Anna Berg");
        fields().get(1).setText("The street light in Lindenweg 4 is broken.");
        views(form(), CheckBox.class).get(0).setChecked(true);
        File picture = picture();

        // With storage permission granted, picking the gallery source, item 1 of the dialog,
        // starts ACTION_PICK without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the picker answers with a media content uri, whose DATA column holds the file's path
        Uri uri = Uri.parse("content://media/external/images/media/17");
        // register creates the provider, and picked sets the path that its DATA query reports for
        // the chosen uri.
        MediaStoreProvider.register().picked = picture;
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppRun.settle();
        // Once an image is attached, the button caption changes from choose to change.
        assertEquals(string(R.string.form_module_change_image), mediaButton().getText().toString());

        submit();
        StandIn.waitFor(() -> !standIn.keptList("form_submissions").isEmpty());
        Map<?, ?> submission = (Map<?, ?>) standIn.keptList("form_submissions").get(0);
        // The submission names the form by its configured id. The values map holds the typed texts
        // and consent as a boolean true.
        assertEquals("b1f0c2a4-5d3e-4f6a-9b8c-7d2e1f0a3c5b", submission.get("form"));
        assertEquals(Map.of("name", "Anna Berg", "request", "The street light in Lindenweg 4 is broken.",
                "consent", true), submission.get("values"));
        // files maps the image field's name to the stored upload. FileProxy.buildUrl makes a URL
        // for it, and the bytes served there must equal the picked file.
        String stored = (String) ((Map<?, ?>) submission.get("files")).get("photo");
        // the file proxy serves the kept upload back
        URL served = new URL(FileProxy.buildUrl(TitanApp.getInstance().getConfig(), stored));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), served.openStream().readAllBytes());

        // After the success toast the form starts fresh: empty fields, an unticked box and the
        // choose caption again.
        StandIn.waitFor(() -> string(R.string.form_module_request_success).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.settle();
        assertEquals("", fields().get(0).getText().toString());
        assertFalse(views(form(), CheckBox.class).get(0).isChecked());
        assertEquals(string(R.string.form_module_chose_image), mediaButton().getText().toString());
    }

    @Test
    public void aCameraImageIsAttachedAndASecondTapRemovesIt() throws Exception {
        openForm();
        // The provider is registered before the camera is used, because the capture uri goes
        // through it. The camera feature and permission let the source dialog offer the camera as
        // item 0.
        MediaStoreProvider mediaStore = MediaStoreProvider.register();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a capture cancelled in the camera attaches nothing: a tap offers the sources again
        mediaButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppRun.settle();
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        mediaButton().performClick();
        // A cancelled capture attaches nothing, so the next tap opens a new source dialog instead
        // of removing an image.
        assertNotSame(sources, ShadowAlertDialog.getLatestAlertDialog());

        mediaButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo where the uri it was given points
        Files.copy(picture().toPath(), mediaStore.picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the app reads the photo from the location it gave the
        // camera.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals(string(R.string.form_module_change_image), mediaButton().getText().toString());
        assertEquals(View.VISIBLE, form().findViewById(R.id.form_item_image_preview).getVisibility());

        // With an image attached, a tap removes it straight away without a dialog and hides the
        // preview.
        mediaButton().performClick();
        AppRun.settle();
        assertEquals(string(R.string.form_module_chose_image), mediaButton().getText().toString());
        assertEquals(View.GONE, form().findViewById(R.id.form_item_image_preview).getVisibility());
    }

    @Test
    public void aFormWithAnEntryThatIsNoObjectIsCheckedAndSent() throws Exception {
        activity = AppRun.start(standIn.server);
        // A plain string entry in items must not stop the form from being checked or sent.
        AppRun.entry("Form").getJson().getJSONObject("parameter").getJSONArray("items").put("note");
        AppRun.open(activity, "Form");
        fields().get(0).setText("Anna Berg");
        fields().get(1).setText("The street light in Lindenweg 4 is broken.");
        views(form(), CheckBox.class).get(0).setChecked(true);
        submit();
        StandIn.waitFor(() -> !standIn.keptList("form_submissions").isEmpty());
    }

    @Test
    public void aCheckBoxScrolledIntoViewShowsItsOwnField() throws Exception {
        activity = AppRun.start(standIn.server);
        JSONArray items = AppRun.entry("Form").getJson().getJSONObject("parameter").getJSONArray("items");
        for (int i = 1; i <= 40; i++) {
            // Forty extra checkbox items make the list long enough that it must scroll and reuse
            // rows.
            items.put(new JSONObject().put("type", "checkbox").put("label", "Option " + i).put("name", "option" + i));
        }
        AppRun.open(activity, "Form");
        views(form(), CheckBox.class).get(0).setChecked(true);
        // Scrolling 40 x 100 px pushes the ticked consent row out of view, so its view can be
        // reused for lower options.
        for (int i = 0; i < 40; i++) {
            ((RecyclerView) form()).scrollBy(0, 100);
        }
        AppRun.settle();
        // the box of "I agree ..." is reused further down, for options nobody ticked
        for (CheckBox box : views(form(), CheckBox.class)) {
            assertFalse(box.isChecked());
        }
    }

    // ---- helpers ----

    private View form() {
        return activity.findViewById(R.id.module_form_item_container);
    }

    private List<EditText> fields() {
        return views(form(), EditText.class);
    }

    private ApptitanButtonFlat mediaButton() {
        // Finds the image preview, goes up to its row and takes that row's form_item_element; only
        // the first image row found is used.
        View row = (View) form().findViewById(R.id.form_item_image_preview).getParent();
        return (ApptitanButtonFlat) row.findViewById(R.id.form_item_element);
    }

    /** A tap on the submit row. */
    private void submit() {
        ((View) form().findViewById(R.id.module_form_submit_button).getParent()).performClick();
    }

    private File picture() throws Exception {
        // createTempFile already makes an empty file, so the copy needs REPLACE_EXISTING. Each
        // call makes a new temporary copy of the sample image.
        File picture = File.createTempFile("street-light", ".png");
        Files.copy(new File("stubs/server/data/files/sample.png").toPath(), picture.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return picture;
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /**
     * The system's media store as far as the app meets it: a picked image's DATA column, and the
     * content uri that Android gives a camera in place of the app's file uri (apps below SDK 30).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test for a gallery pick, or by call when a camera capture asks for a uri.
         */
        public File picked;

        public static MediaStoreProvider register() {
            return Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            picked = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/18"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever uri or projection is asked for, the result is a single row with one DATA
            // column holding picked's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready for use.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Insert, delete and update do nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        // Pre-order, depth-first walk: the root is added before its children, and children are
        // visited in index order, so the list follows layout order. A view that is not a ViewGroup
        // yields only itself, or nothing if it has the wrong type.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
