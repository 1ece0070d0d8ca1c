package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import com.google.android.gms.maps.GoogleMap;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** A test's hands and eyes on the app's screens: taps, pulls, and what the views and other apps were given. */
public class Screen {

    /** The fragment the activity shows. */
    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The titles of the bottom bar's tabs. */
    public static List<String> tabs(MainActivity activity) {
        BottomBar bar = activity.findViewById(R.id.bottomBar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; bar.getTabAtPosition(i) != null; i++) {
            titles.add(title(bar.getTabAtPosition(i)));
        }
        return titles;
    }

    /** A tab's title, read from the bar stand-in's title view. */
    static String title(BottomBarTab tab) {
        return ReflectionHelpers.<TextView>getField(tab, "title").getText().toString();
    }

    /** The row of the list that shows the last text, after rows that show the ones before it. */
    public static View row(ViewGroup list, String... texts) {
        int found = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleText(list.getChildAt(i)).contains(texts[found]) && ++found == texts.length) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + Arrays.toString(texts));
    }

    /** Taps the row of the list that shows the texts (see row) and lets what it opens load. */
    public static void tap(ViewGroup list, String... texts) {
        row(list, texts).performClick();
        AppRun.settle();
    }

    /** What a finished pull-down gesture does. */
    public static void pull(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** The URL the image view was given to load (Fresco cannot decode on this host). */
    public static String imageUrl(View view) {
        return ReflectionHelpers.getField(view, "imageUrl");
    }

    /** The map that the fragment's map stand-in holds, read from its field. */
    public static GoogleMap map(Fragment fragment) {
        return ReflectionHelpers.getField(fragment.getChildFragmentManager().findFragmentById(R.id.map), "map");
    }

    /** The intent that the chooser started last offers. */
    public static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The intent last handed to another app, taken out of its chooser when there is one. */
    public static Intent handedOff(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** A dialer, as a phone has one. */
    public static void installDialer(Activity activity) {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Dial";
        dialer.isDefault = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
    }

    /** Leaves the app and comes back: the page's WebView is paused, then resumed. */
    public static void pausedAndResumed(Activity activity, WebView webView) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }
}
