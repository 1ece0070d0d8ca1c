/*
 * Drives the push and statistics paths against the rule's server. It covers the device
 * registration that follows the config, together with its tags. It checks that incoming pushes
 * become notifications, or do not, and that a notification reopens MainActivity on a module. It
 * also covers how a push bundle is flattened into a PushMessage, and how the stat point queue is
 * kept in the default shared preferences while sends succeed or fail. Pushes enter as a RECEIVE
 * intent passed to a GCMReceiver service built by Robolectric, and the server's side is read back
 * through the rule's kept maps and lists.
 */
package de.galdebex.app.android.apptitan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.push.GCMReceiver;
import de.galdebex.android.lunamas.push.model.PushMessage;
import de.galdebex.android.lunamas.push.util.PushUtil;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.event.fragment.EventListFragment;
import de.galdebex.app.android.apptitan.app.request.ConfigRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PushAndStatsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private final TitanApp app = TitanApp.getInstance();

    /** A message as the system hands it to the receiver service. */
    private void receive(String title, String payload) {
        // Builds the intent that a push delivery carries: title, message and payload go in
        // data.-prefixed extras, and startCommand runs the service's start handling at once on the
        // test thread.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "sender");
        intent.putExtra("data.title", title);
        intent.putExtra("data.message", title + " text");
        intent.putExtra("data.payload", payload);
        Robolectric.buildService(GCMReceiver.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The one device's registration that the server keeps. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> registration() {
        // Takes the first value of the registrations map, so callers depend on exactly one device
        // being registered.
        return (Map<String, Object>) standIn.keptMap("registrations").values().iterator().next();
    }

    @Test
    public void afterTheConfigTheDeviceRegistersWithItsTagsAndTagChangesReachTheNextRegistration() {
        AppRun.start(standIn.server);
        StandIn.waitFor(() -> !standIn.keptMap("registrations").isEmpty());
        Map<String, Object> first = registration();
        // The token must end with the GCM marker followed by the app's sender id.
        assertTrue(((String) first.get("token")).endsWith(":GCM:" + app.getString(R.string.lunamas_sender_id)));

        // The padded tag must arrive as "sport", and "news", added and then removed, must be gone.
        // The tags reach the server only with the registration that a new ConfigRequest triggers,
        // so the wait watches for the changed list.
        app.getPushHandler().addTag(" sport ");
        app.getPushHandler().addTag("news");
        app.getPushHandler().removeTag("news");
        app.getConfig().getClient().send(new ConfigRequest(app.getConfig().getAppContext()));
        StandIn.waitFor(() -> List.of("sport").equals(registration().get("tags")));
    }

    @Test
    public void aMessageBecomesANotificationThatOpensItsModule() {
        MainActivity activity = AppRun.start(standIn.server);
        String events = AppRun.entry("Events").getUuid();
        // A heartbeat push and a silent settings push must both pass without leaving any
        // notification.
        receive("Heartbeat", "{\"heartbeat\":true}");
        receive("Settings", "{\"is_silent\":true,\"update\":\"settings\"}");
        assertTrue(notifications().isEmpty());

        // A payload naming the Events entry's uuid and an item id yields exactly one notification,
        // whose title and text are the push's title and message.
        receive("Market", "{\"uuid\":\"" + events + "\",\"item\":\"item-7\"}");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Market", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Market text", notification.extras.getString(Notification.EXTRA_TEXT));

        // The last intent saved in the content PendingIntent is the one that opens the app.
        // Finishing the old activity and building a new one from that intent shows whether it
        // lands on the events list.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals("item-7", open.getStringExtra("newsitemUuid"));
        activity.finish();
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class, open).setup();
        AppRun.settle();
        assertTrue(Screen.shown(reopened.get()) instanceof EventListFragment);
    }

    @Test
    public void pushDataIsFlattenedWithTopLevelKeysWinning() {
        // Here "data.title" appears both in the nested notification bundle and at the top level,
        // and the top-level value must win. "message" appears only in the nested bundle and must
        // be kept. An array payload such as [1,2] comes back wrapped under "array", with length 2.
        // With no is_silent key, the message is not silent.
        Bundle notification = new Bundle();
        notification.putString("data.title", "from notification");
        notification.putString("message", "kept");
        Bundle bundle = new Bundle();
        bundle.putBundle("notification", notification);
        bundle.putString("data.title", "top level");
        bundle.putString("data.payload", "[1,2]");

        PushMessage message = PushUtil.parseMessage(bundle);
        assertEquals("top level", message.getTitle());
        assertEquals("kept", message.getMessage());
        assertEquals(2, message.getPayload().optJSONArray("array").length());
        assertFalse(message.isSilent());
    }

    @Test
    public void launchAndStartEventsAreSentAndKeptWhileTheServerFails() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        AppRun.prepare(standIn.server);
        controller.setup();
        // Setting up the activity sends a launch point and a start point, so the server keeps two
        // points with launch first. The local store then empties once the send has succeeded.
        StandIn.waitFor(() -> standIn.keptList("stat_points").size() == 2);
        assertEquals("launch", ((Map<?, ?>) standIn.keptList("stat_points").get(0)).get("name"));
        StandIn.waitFor(() -> storedPoints().length() == 0);

        // a point made while a send is on its way stays for the next one
        app.getStatPointHelper().addStat("log", "share", "");
        // "share" goes out with the flush, while "tap" is added during the send. The wait asks for
        // three points on the server, after which only "tap" remains stored.
        app.getStatPointHelper().flush();
        app.getStatPointHelper().addStat("log", "tap", "");
        StandIn.waitFor(() -> standIn.keptList("stat_points").size() == 3 && storedPoints().length() < 2);
        assertEquals(1, storedPoints().length());
        assertEquals("tap", storedPoints().getJSONObject(0).get("name"));

        // With the server stopped, a pause and resume produces new points. The store goes from
        // [tap] to two entries, the second named luna.
        standIn.server.stop();
        controller.pause().resume();
        AppRun.settle();
        // the repeated launch is dropped, the start event stays for the next try
        assertEquals(2, storedPoints().length());
        assertEquals("luna", storedPoints().getJSONObject(1).get("name"));
    }

    private JSONArray storedPoints() {
        // Reads the queue the helper keeps under statpointjsonarraystring, or an empty array if
        // nothing is stored. A parse failure fails the test without a checked exception.
        try {
            return new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("statpointjsonarraystring", "[]"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
