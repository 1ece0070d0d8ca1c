package testsupport;

import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.AppEntry;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * The app as the system starts it: the manifest's TitanApp pointed at the server stand-in, and
 * MainActivity built through its life cycle.
 */
public class AppRun {

    /**
     * Points the app at the server, as a new process on a device would start.
     */
    public static void prepare(StandInServer server) {
        TitanApp app = TitanApp.getInstance();
        // a new process starts without the singletons of an earlier run in this JVM: the disk
        // cache and FileProvider's roots point at the folders of this run's app
        DiskCache.instance = null;
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // every device has an ANDROID_ID; Robolectric leaves it unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getConfig().setUrl(server.getBaseUrl());
    }

    /**
     * Starts MainActivity against the server and waits until its config arrived.
     */
    public static MainActivity start(StandInServer server) {
        prepare(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> TitanApp.getInstance().getAppConfig().hasData());
        return activity;
    }

    /**
     * Opens the module with the given title: a tap on its bottom tab, or else, for a module of
     * the "more" tab, its screen as that menu opens it.
     */
    public static void open(MainActivity activity, String title) {
        BottomBar bar = (BottomBar) activity.findViewById(de.apptitan.mobileapi.z67p60.R.id.bottomBar);
        for (int i = 0; bar.getTabAtPosition(i) != null; i++) {
            BottomBarTab tab = bar.getTabAtPosition(i);
            if (Screen.title(tab).equals(title)) {
                tab.performClick();
                settle();
                return;
            }
        }
        show(activity, entry(title));
    }

    /**
     * Opens the module with the given title as open does, or, when template is not null, its
     * copy with the meta "template" replaced.
     */
    public static void open(MainActivity activity, String title, String template) throws JSONException {
        if (template == null) {
            open(activity, title);
            return;
        }
        AppEntry entry = entry(title);
        JSONObject json = new JSONObject(entry.getJson().toString());
        json.getJSONObject("meta").put("template", template);
        show(activity, new AppEntry(json, entry.getModule(), false));
    }

    /** The module of the app's config with the given title. */
    public static AppEntry entry(String title) {
        for (AppEntry entry : TitanApp.getInstance().getBottomNavHandler().getModules()) {
            if (entry.getTitle().equals(title)) {
                return entry;
            }
        }
        throw new AssertionError("no module " + title);
    }

    /** Shows the module's screen as a menu opens it, and lets it load. */
    private static void show(MainActivity activity, AppEntry entry) {
        activity.showFragment(TitanApp.getInstance().getModuleFactory().createFragment(entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        settle();
    }

    /**
     * Runs the main looper for a while, so that downloads started by a screen can arrive.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
