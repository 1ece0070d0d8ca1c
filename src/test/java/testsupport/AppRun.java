package testsupport;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import server.StandInServer;

/**
 * The app as the system starts it: the manifest's TitanApp pointed at the server stand-in, and
 * MainActivity built through its life cycle.
 */
public class AppRun {

    /**
     * Starts MainActivity against the server and waits until its config arrived.
     */
    public static MainActivity start(StandInServer server) {
        TitanApp app = TitanApp.getInstance();
        // every device has an ANDROID_ID; Robolectric leaves it unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getConfig().setUrl(server.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> app.getDataStore().hasData());
        return activity;
    }

    /**
     * Taps the bottom tab with the given title.
     */
    public static void openTab(MainActivity activity, String title) {
        BottomBar bar = (BottomBar) activity.findViewById(de.apptitan.mobileapi.z67p60.R.id.bottomBar);
        for (int i = 0; bar.getTabAtPosition(i) != null; i++) {
            BottomBarTab tab = bar.getTabAtPosition(i);
            if (tab.getTitle().equals(title)) {
                tab.performClick();
                StandIn.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /**
     * The texts of the shown text views, in layout order.
     */
    public static List<String> visibleText(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
