/*
 * Robolectric tests for the Remote tab, which builds its page from JSON served by the StandIn
 * rule's server. Elements go into a scrollable area, and a list goes into a separate container
 * below it. The tests check the view built for each element type, that elements and list rows with
 * a detail open a sub page, and that page actions change the push tags in the app context and
 * reach the server's registrations. page reads the visible texts of the scrollable area, and tags
 * reads the push_tags property as a set.
 */
package de.galdebex.app.android.apptitan.app.modules.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.push.PushManager;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.remoteui.fragment.RemoteUiFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonRow;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonRaised;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanListView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The Remote tab (remote UI) against stubs/server/data/content/remote*.json. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUiModuleTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    @Before
    public void open() {
        // Each test starts on the opened Remote tab, so the opening page's actions have already
        // run.
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Remote");
    }

    @Test
    public void pageBuildsEachElementType() throws Exception {
        ViewGroup scroll = (ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_scrollable);
        // Four children in this order: image, text, button row, raised button; the assertions
        // below index them by position.
        assertEquals(4, scroll.getChildCount());
        // The URL must match exactly, query included, so any change to how the token is added to
        // the URL fails here.
        assertEquals(standIn.server.getBaseUrl() + "/fileproxy/sample.png?auth_token=662b940a423daab0df9e0dd920ae09c248d0ae5cfb05a20895b167621447bb81",
                Screen.imageUrl((TitanImageView) scroll.getChildAt(0)));
        assertEquals("News and services of the town hall.", ((ApptitanTextView) scroll.getChildAt(1)).getText().toString());
        // a separator is a row with its icon glyph before the title
        assertEquals("\uf0e0    Newsletter", ((ApptitanButtonRow) scroll.getChildAt(2)).getText().toString());
        // A raised button's title is read through visibleText because it is not a TextView.
        assertEquals(Arrays.asList("About this app"), AppRun.visibleText((ApptitanButtonRaised) scroll.getChildAt(3)));

        // The list is added at runtime as the first child of its container.
        ApptitanListView list = (ApptitanListView) ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_forlist)).getChildAt(0);
        // visibleText flattens every row's texts into one list in display order.
        assertEquals(Arrays.asList("Waste collection", "Dates for your street", "Lost and found", "Ask at the citizens' office."),
                AppRun.visibleText(list));
    }

    @Test
    public void elementsAndRowsWithADetailOpenTheSubPage() {
        // an ajax detail downloads its page
        ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_scrollable)).getChildAt(2).performClick();
        AppRun.settle();
        // The downloaded sub page replaces the texts in the scrollable area, which page reads.
        assertEquals(Arrays.asList("You get push messages about town news and events.", "Unsubscribe from town news"), page());

        // any other detail is the page itself
        activity.onBackPressed();
        AppRun.settle();
        ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_scrollable)).getChildAt(3).performClick();
        AppRun.settle();
        assertEquals(Arrays.asList("Made for the citizens of Riverton."), page());

        activity.onBackPressed();
        AppRun.settle();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_forlist)).getChildAt(0);
        // The first row has a detail, so tapping it opens that detail as a page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.settle();
        assertEquals(Arrays.asList("Paper: every second Monday. Plastic: every Thursday."), page());
    }

    @Test
    public void actionsChangeThePushTagsAndSendTheRequest() {
        // These tags come from the opening page's actions; a set makes the check ignore order.
        assertEquals(new HashSet<>(Arrays.asList("town-news", "events")), tags());
        // the request action's answer came from the stand-in
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"visit\": \"counted\"")));

        ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_scrollable)).getChildAt(2).performClick();
        // Child 1 of the newsletter sub page is its unsubscribe button, clicked next.
        AppRun.settle();
        ((ViewGroup) activity.findViewById(R.id.remote_module_linearlayout_scrollable)).getChildAt(1).performClick();
        AppRun.settle();
        assertEquals(Arrays.asList("You will no longer get town news."), page());
        // Unsubscribing removed "town-news" and kept "events".
        assertEquals(new HashSet<>(Arrays.asList("events")), tags());

        // Requesting a token sends a registration with the current tags. waitFor polls until the
        // server has kept one whose tags are exactly ["events"].
        PushManager.requestToken(TitanApp.getInstance().getConfig());
        StandIn.waitFor(() -> {
            Map<String, Object> registrations = standIn.keptMap("registrations");
            // List equality means the server must have exactly this one tag, not just include it.
            return registrations.values().stream().anyMatch(r -> Arrays.asList("events").equals(((Map<?, ?>) r).get("tags")));
        });
    }

    @Test
    public void actionsWithoutTagsOrOfAnUnknownTypeAreSkipped() throws Exception {
        // Four actions: a register without config, an unregister with an empty config, a type the
        // code does not know, and a register with tags. Only the last has any tags to add.
        JSONObject page = new JSONObject("{\"title\": \"Markets\", \"items\": [{\"type\": \"label\", \"text\": \"Weekly market on Fridays.\"}],"
                + " \"actions\": [{\"type\": \"push_tags_register\"}, {\"type\": \"push_tags_unregister\", \"config\": {}},"
                + " {\"type\": \"rate_app\"}, {\"type\": \"push_tags_register\", \"config\": {\"tags\": [\"markets\"]}}]}");
        activity.showFragment(RemoteUiFragment.newInstance("Remote", page, null, 1, 1), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        assertEquals(Arrays.asList("Weekly market on Fridays."), page());
        // The opening page's tags stay, the empty unregister removed nothing, and only "markets"
        // was added.
        assertEquals(new HashSet<>(Arrays.asList("town-news", "events", "markets")), tags());
    }

    private List<String> page() {
        return AppRun.visibleText(activity.findViewById(R.id.remote_module_linearlayout_scrollable));
    }

    private static Set<String> tags() {
        // Copied into a HashSet so comparisons ignore order and duplicates.
        return new HashSet<>(TitanApp.getInstance().getConfig().getAppContext().getPropertyList("push_tags"));
    }
}
