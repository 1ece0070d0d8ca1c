/*
 * Starts MainActivity under Robolectric against the server of the StandIn rule and checks what the
 * user sees. It covers the loading screen followed by the tabs from the server's config, the More
 * and Service submenus, the dashboard style, the theme's fallbacks for a damaged config, and back
 * navigation. The AppRun and Screen helpers start the activity, let pending work finish, read the
 * shown fragment and tab titles, and tap list rows by their text. Titles come from
 * stubs/server/data/config.json.
 */
package de.galdebex.app.android.apptitan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.roughike.bottombar.BottomBar;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.fragment.DashboardFragment;
import de.galdebex.app.android.apptitan.app.fragment.LoadingFragment;
import de.galdebex.app.android.apptitan.app.modules.event.fragment.EventListFragment;
import de.galdebex.app.android.apptitan.app.modules.html.HtmlFragment;
import de.galdebex.app.android.apptitan.app.modules.legal.LegalFragment;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsListFragment;
import de.galdebex.app.android.apptitan.app.modules.submenu.fragment.SubmenuFragment;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void startShowsTheLoadingScreenThenTheServersTabsInItsColours() {
        // The activity is built by hand here, not through AppRun.start, so the screen can be
        // checked after create and start but before resume, while the config is still loading.
        AppRun.prepare(standIn.server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertTrue(Screen.shown(activity) instanceof LoadingFragment);
        controller.resume().visible();

        // Waits until the app holds config data. Only then are the tabs, the shown fragment and
        // the colours checked.
        StandIn.waitFor(() -> TitanApp.getInstance().getAppConfig().hasData());
        BottomBar bar = (BottomBar) activity.findViewById(R.id.bottomBar);
        assertEquals(List.of("News", "Welcome", "Website", "Service", "More"), Screen.tabs(activity));
        assertTrue(Screen.shown(activity) instanceof NewsListFragment);
        // The toolbar and window backgrounds are ColorDrawables, compared as opaque ARGB values.
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        // The second tab, Welcome, opens an HtmlFragment.
        bar.getTabAtPosition(1).performClick();
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof HtmlFragment);
    }

    @Test
    public void moreListsTheRemainingModulesAndAMenuItsChildren() {
        MainActivity activity = AppRun.start(standIn.server);
        BottomBar bar = (BottomBar) activity.findViewById(R.id.bottomBar);

        // Tab 4, More, lists the modules that did not fit in the tab bar, among them Events.
        bar.getTabAtPosition(4).performClick();
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof SubmenuFragment);
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.container)).containsAll(List.of("Weather", "Contacts", "Events")));
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Events");
        assertTrue(Screen.shown(activity) instanceof EventListFragment);

        // Tab 3, Service, is a menu module whose list shows its children.
        bar.getTabAtPosition(3).performClick();
        AppRun.settle();
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.container)).containsAll(List.of("Opening hours", "Imprint")));
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Imprint");
        assertTrue(Screen.shown(activity) instanceof LegalFragment);
    }

    @Test
    public void dashboardStyleShowsTheGridWhoseCellsOpenTheirModule() throws Exception {
        String config = FileUtils.readFileToString(new File("stubs/server/data/config.json"), "UTF-8");
        // Restarts the server with a config whose style is switched from tabs to dashboard. The
        // replace needs the exact text "style": "tabs" in the file, and changes nothing if the
        // spacing differs.
        MainActivity activity = AppRun.start(standIn.restartWith("config.json", config.replace("\"style\": \"tabs\"", "\"style\": \"dashboard\"")));
        assertTrue(Screen.shown(activity) instanceof DashboardFragment);
        // In dashboard style the bottom bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());

        GridView grid = (GridView) activity.findViewById(R.id.dashboard_gridview);
        // The grid has one cell per module that the bottom navigation handler holds.
        assertEquals(TitanApp.getInstance().getBottomNavHandler().getModules().size(), grid.getAdapter().getCount());
        // Clicking cell 1, the second module, opens an HtmlFragment, as the second tab does in tab
        // style.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof HtmlFragment);
    }

    @Test
    public void aConfigWithUnreadableColoursNoValidModuleOrNoStylesLoadsWithoutACrash() throws Exception {
        AppRun.start(standIn.server);
        TitanApp app = TitanApp.getInstance();
        // The {{server}} placeholders in the file are replaced by the running server's base URL
        // before the config is handed to the app.
        JSONObject config = new JSONObject(FileUtils.readFileToString(new File("stubs/server/data/config.json"), "UTF-8")
                .replace("{{server}}", standIn.server.getBaseUrl()));

        // a tab colour left out and a font highlight that is no colour fall back to the default
        config.getJSONObject("styles").put("tab", new JSONObject()).getJSONObject("font").put("highlight", "dark blue");
        app.handleUserData(config);
        // The tab highlight, font highlight and its dim variant all fall back to black.
        assertEquals(Color.BLACK, app.getAppTheme().getTabHighlightColor());
        assertEquals(Color.BLACK, app.getAppTheme().getHighlightColor());
        assertEquals(Color.BLACK, app.getAppTheme().getHighlightDimColor());

        // A tabs list whose only entry has just a title yields no modules rather than a crash.
        config.put("tabs", new JSONArray().put(new JSONObject().put("title", "Town map")));
        app.handleUserData(config);
        assertTrue(app.getBottomNavHandler().getModules().isEmpty());

        config.remove("styles");
        app.handleUserData(config);
        // Without styles the config counts as invalid, and handleUserData still returns without
        // throwing.
        assertFalse(app.getAppConfig().isValid());
    }

    @Test
    public void backPopsTheBackStackAndAtTheRootAsksBeforeLeaving() {
        MainActivity activity = AppRun.start(standIn.server);
        ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabAtPosition(3).performClick();
        AppRun.settle();
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Imprint");

        // The first back press pops Imprint and returns to the Service submenu.
        activity.onBackPressed();
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof SubmenuFragment);

        // At the root, back shows a confirmation dialog, checked by its title string resource.
        activity.onBackPressed();
        AppRun.settle();
        assertEquals(activity.getString(R.string.alert_onbackpressed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
