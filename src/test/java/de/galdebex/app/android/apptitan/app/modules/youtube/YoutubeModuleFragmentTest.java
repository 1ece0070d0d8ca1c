package de.galdebex.app.android.apptitan.app.modules.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class YoutubeModuleFragmentTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void channelPageLoadsAndHomeItemReloadsIt() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "YouTube");
        WebView webView = activity.findViewById(R.id.youtube_module_webview);
        assertEquals("http://m.youtube.com/user/musterstadt", shadowOf(webView).getLastLoadedUrl());

        // Going to another page first makes the home action's reload show as a change of the last
        // loaded URL.
        webView.loadUrl("http://m.youtube.com/watch?v=festival");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the home menu item as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.action_module_web_home, 0);
        assertEquals("http://m.youtube.com/user/musterstadt", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theVideoPausesWhenTheAppIsLeftAndResumesOnReturn() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "YouTube");
        // Pauses and resumes the activity and asserts the WebView got onPause and then onResume.
        Screen.pausedAndResumed(activity, activity.findViewById(R.id.youtube_module_webview));
    }

    @Test
    public void noParameterShowsTheEmptyView() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        // An entry with a uuid only, so the module has no parameter to build a URL from.
        JSONObject entry = new JSONObject().put("uuid", "445044ba-6a50-4783-b7b7-1249f8db217c");
        activity.showFragment(YoutubeModuleFragment.newInstance("YouTube", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        // Runs the main looper for 1.5 s so the fragment can finish setting up.
        AppRun.settle();
        WebView webView = activity.findViewById(R.id.youtube_module_webview);
        assertEquals(activity.getString(R.string.apptitan_empty_view_title), shadowOf(webView).getLastLoadData().data);
        // The empty view is loaded as data, so no URL may have been loaded at all.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
