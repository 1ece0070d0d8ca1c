/*
 * Tests the chat module against the rule's server on a screen pinned to w360dp-h800dp. It checks
 * the history list: its header, messages with the oldest first, pull to refresh, and cached
 * messages shown after the server stops. It checks the new-message form as the tab's parameter
 * shapes it, and sending text with a photo from the gallery or the camera. It also covers a resend
 * after the server forgets the device, cancelled permission and camera results, and a tab without
 * a parameter. Photos come through FormModuleTest's MediaStoreProvider, and the server's chat
 * messages, uploads and devices are read from the rule's kept lists and maps.
 */
package de.galdebex.app.android.apptitan.app.modules.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.chat.fragment.ChatDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.chat.fragment.ChatHistoryFragment;
import de.galdebex.app.android.apptitan.app.modules.chat.request.SendFormRequest;
import de.galdebex.app.android.apptitan.app.modules.form.FormModuleTest.MediaStoreProvider;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatModuleTest {

    /**
     * The room uuid that the first test passes to SendFormRequest as the message's target.
     */
    private static final String ROOM = "4e8a9c1d-2b7f-4a3e-8c6d-5f1b0e9a2d7c";
    /**
     * The text of the message the stub history already holds.
     */
    private static final String WELCOME = "Welcome to the town hall chat. We answer on weekdays between 8 am and 4 pm.";

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    private void openChat() {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Chat");
    }

    @Test
    public void historyShowsTheHeaderAndTheMessagesNewestLastAgainOnRefreshAndFromTheCache() throws Exception {
        openChat();
        // Visible order: header title, sender, welcome text, timestamp.
        assertEquals(List.of("Ask the town hall", "AppTitan", WELCOME, "02.05.2024 09:15:00"), AppRun.visibleText(list()));

        // a message that reached the server meanwhile shows after a pull to refresh, below the older one
        TitanApp app = TitanApp.getInstance();
        // Sends a message straight through the client, as if from elsewhere, and waits until the
        // server keeps it before the pull.
        app.getConfig().getClient().send(new SendFormRequest(app, ROOM, "Is the town hall open on Saturday?", null, false));
        StandIn.waitFor(() -> standIn.keptList("chat_messages").size() == 1);
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        AppRun.settle();
        List<String> text = AppRun.visibleText(list());
        // The new message sits second to last while the welcome stays at index 2, so newer
        // messages are appended below older ones.
        assertEquals("Is the town hall open on Saturday?", text.get(text.size() - 2));
        assertEquals(WELCOME, text.get(2));

        // with the server gone, the chat opens with the messages it showed last
        standIn.server.stop();
        // Builds the chat fragment again with the server stopped, so its list can only come from
        // the cache.
        activity.showFragment(app.getModuleFactory().createFragment(AppRun.entry("Chat")), FragmentAction.REPLACE_WITH_BACKSTACK);
        activity.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = list();
        // Measuring and laying out at 720x1280 makes the RecyclerView bind its rows, so that
        // visibleText sees them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertTrue(AppRun.visibleText(list).contains("Is the town hall open on Saturday?"));
    }

    @Test
    public void newMessageScreenFollowsTheConfig() throws Exception {
        openChat();
        activity.findViewById(R.id.chat_module_new_message_button).performClick();
        AppRun.settle();
        EditText field = (EditText) activity.findViewById(R.id.chat_module_form_field);
        // The prefilled text and the labels come from the stub's Chat tab.
        assertEquals("Hello, ", field.getText().toString());
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.container)).containsAll(
                List.of("Your message to the town hall", "Add photo", "Send")));

        // On a copy of the tab's JSON, setting extended_form_disable_message and turning
        // enable_media off must hide both the text field and the photo button.
        JSONObject tab = new JSONObject(AppRun.entry("Chat").getJson().toString());
        tab.getJSONObject("parameter").put("extended_form_disable_message", true).put("enable_media", false);
        activity.showFragment(ChatDetailFragment.newInstance("Chat", tab), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.chat_module_form_field).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chat_module_image_button).getVisibility());
    }

    @Test
    public void aMessageWithAPhotoIsSentAndShownInTheHistory() throws Exception {
        openChat();
        activity.findViewById(R.id.chat_module_new_message_button).performClick();
        AppRun.settle();
        ((EditText) activity.findViewById(R.id.chat_module_form_field)).setText("The bench at the lake is broken.");
        // The granted permissions and the camera feature let the chooser's items start activities
        // instead of asking for permission first.
        MediaStoreProvider mediaStore = MediaStoreProvider.register();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        View media = activity.findViewById(R.id.chat_module_image_button);
        ImageView preview = (ImageView) activity.findViewById(R.id.chat_module_preview_image_view);

        // a photo from the gallery, taken off again by a second tap
        media.performClick();
        // Item 1 is the gallery. The returned content URI is answered by the registered provider,
        // which serves mediaStore.picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        mediaStore.picked = picture();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/17")));
        assertNotNull(shown(preview));
        // the user's own photo stays as it was
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/sample.png").toPath()),
                Files.readAllBytes(mediaStore.picked.toPath()));
        // A tap while a preview is shown removes the photo.
        media.performClick();
        assertNull(shown(preview));

        // then one from the camera, which writes where the uri it was given points
        media.performClick();
        // Item 0 is the camera. Copying a fresh picture over mediaStore.picked plays the camera's
        // write, and the OK result carries no data intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Files.copy(picture().toPath(), mediaStore.picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertNotNull(shown(preview));

        activity.findViewById(R.id.chat_module_send_form_button).performClick();
        StandIn.waitFor(() -> activity.getString(R.string.form_module_request_success).equals(ShadowToast.getTextOfLatestToast()));
        // The kept message holds the text and a file src, and the upload is recorded under the
        // field "media".
        Map<?, ?> message = (Map<?, ?>) standIn.keptList("chat_messages").get(0);
        assertEquals("The bench at the lake is broken.", message.get("text"));
        String photo = (String) ((Map<?, ?>) message.get("file")).get("src");
        assertEquals("media", ((Map<?, ?>) standIn.keptList("uploads").get(0)).get("field"));

        // back in the history, which shows the message with its photo from the file proxy
        AppRun.settle();
        List<String> text = AppRun.visibleText(list());
        assertEquals("The bench at the lake is broken.", text.get(text.size() - 2));
        // The last row shows the photo, whose URL is the file proxy URL built from src with
        // "photo".
        TitanImageView image = (TitanImageView) list().getChildAt(list().getChildCount() - 1).findViewById(R.id.item_image_view);
        assertEquals(FileProxy.buildUrl(TitanApp.getInstance().getConfig(), photo, "photo"), Screen.imageUrl(image));
    }

    @Test
    public void anInvalidDeviceAnswerFetchesTheConfigAndSendsOnceMore() {
        openChat();
        activity.findViewById(R.id.chat_module_new_message_button).performClick();
        AppRun.settle();
        ((EditText) activity.findViewById(R.id.chat_module_form_field)).setText("Where can I park?");
        // the server no longer knows this device
        synchronized (standIn.server) {
            standIn.server.keptMap("devices").clear();
        }

        // With its devices emptied, the server no longer accepts this device. The send must still
        // succeed after the config is fetched again, and exactly one message must be kept.
        activity.findViewById(R.id.chat_module_send_form_button).performClick();
        StandIn.waitFor(() -> activity.getString(R.string.form_module_request_success).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.settle();
        assertEquals(1, standIn.keptList("chat_messages").size());
        assertTrue(AppRun.visibleText(list()).contains("Where can I park?"));
    }

    @Test
    public void aCancelledPermissionRequestOrCameraAttachesNothing() throws Exception {
        openChat();
        activity.findViewById(R.id.chat_module_new_message_button).performClick();
        AppRun.settle();
        // the system answers a cancelled request with empty results
        Screen.shown(activity).onRequestPermissionsResult(3, new String[0], new int[0]);
        // Empty arrays count as a refusal, which the fragment answers with the no_permission
        // toast.
        assertEquals(activity.getString(R.string.apptitan_no_permission), ShadowToast.getTextOfLatestToast());

        MediaStoreProvider.register();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.findViewById(R.id.chat_module_image_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled camera result attaches nothing, so the message is kept without a file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.chat_module_send_form_button).performClick();
        StandIn.waitFor(() -> standIn.keptList("chat_messages").size() == 1);
        assertNull(((Map<?, ?>) standIn.keptList("chat_messages").get(0)).get("file"));
    }

    @Test
    public void aChatWithoutParameterShowsTheEmptyList() throws Exception {
        openChat();
        JSONObject tab = new JSONObject(AppRun.entry("Chat").getJson().toString());
        // With no parameter key, the history shows only the empty-state title.
        tab.remove("parameter");
        activity.showFragment(ChatHistoryFragment.newInstance("Chat", tab), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        assertEquals(List.of(activity.getString(R.string.apptitan_empty_view_title)), AppRun.visibleText(list()));
    }

    // ---- helpers ----

    private RecyclerView list() {
        // Looked up on the activity at every call, because the tests replace fragments and an
        // earlier list would no longer be shown.
        return (RecyclerView) activity.findViewById(R.id.chat_module_list_view);
    }

    private static Bitmap shown(ImageView view) {
        // Gives the bitmap behind the view's drawable; the tests read null as no preview.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private File picture() throws Exception {
        // Each call makes a new temp copy of sample.png, so the original stays unchanged, as the
        // byte comparison checks.
        File picture = File.createTempFile("bench", ".png");
        Files.copy(new File("stubs/server/data/files/sample.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return picture;
    }
}
