package de.galdebex.app.android.apptitan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(MainActivity activity, String text) {
        View row = find(activity.findViewById(R.id.container), text);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppRun.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startShowsTheLoadingScreenThenTheServersTabsInItsColours() {
        AppRun.prepare(standIn.server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof LoadingFragment);
        controller.resume().visible();

        StandIn.waitFor(() -> TitanApp.getInstance().getDataStore().hasData());
        BottomBar bar = (BottomBar) activity.findViewById(R.id.bottomBar);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; bar.getTabAtPosition(i) != null; i++) {
            tabs.add(bar.getTabAtPosition(i).getTitle());
        }
        assertEquals(List.of("News", "Welcome", "Website", "Service", "More"), tabs);
        assertTrue(shown(activity) instanceof NewsListFragment);
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        bar.getTabAtPosition(1).performClick();
        AppRun.settle();
        assertTrue(shown(activity) instanceof HtmlFragment);
    }

    @Test
    public void moreListsTheRemainingModulesAndAMenuItsChildren() {
        MainActivity activity = AppRun.start(standIn.server);
        BottomBar bar = (BottomBar) activity.findViewById(R.id.bottomBar);

        bar.getTabAtPosition(4).performClick();
        AppRun.settle();
        assertTrue(shown(activity) instanceof SubmenuFragment);
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.container)).containsAll(List.of("Weather", "Contacts", "Events")));
        tapRow(activity, "Events");
        assertTrue(shown(activity) instanceof EventListFragment);

        bar.getTabAtPosition(3).performClick();
        AppRun.settle();
        assertTrue(AppRun.visibleText(activity.findViewById(R.id.container)).containsAll(List.of("Opening hours", "Imprint")));
        tapRow(activity, "Imprint");
        assertTrue(shown(activity) instanceof LegalFragment);
    }

    @Test
    public void dashboardStyleShowsTheGridWhoseCellsOpenTheirModule() throws Exception {
        String config = FileUtils.readFileToString(new File("stubs/server/data/config.json"), "UTF-8");
        MainActivity activity = AppRun.start(standIn.restartWith("config.json", config.replace("\"style\": \"tabs\"", "\"style\": \"dashboard\"")));
        assertTrue(shown(activity) instanceof DashboardFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());

        GridView grid = (GridView) activity.findViewById(R.id.dashboard_gridview);
        assertEquals(TitanApp.getInstance().getSessionManager().getModules().size(), grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppRun.settle();
        assertTrue(shown(activity) instanceof HtmlFragment);
    }

    @Test
    public void backPopsTheBackStackAndAtTheRootAsksBeforeLeaving() {
        MainActivity activity = AppRun.start(standIn.server);
        ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabAtPosition(3).performClick();
        AppRun.settle();
        tapRow(activity, "Imprint");

        activity.onBackPressed();
        AppRun.settle();
        assertTrue(shown(activity) instanceof SubmenuFragment);

        activity.onBackPressed();
        AppRun.settle();
        assertEquals(activity.getString(R.string.alert_onbackpressed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
