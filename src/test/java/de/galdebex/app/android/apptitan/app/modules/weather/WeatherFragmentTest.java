/*
 * Robolectric tests for the Weather tab. They check that it shows a WeatherFragment whose WebView
 * loads the weather page from the StandIn rule's server, without the top navigation bar and under
 * the title "Weather". They also check that the page pauses and resumes with the app.
 */
package de.galdebex.app.android.apptitan.app.modules.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void weatherTabShowsItsPageInTheWeatherLayout() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Weather");
        Fragment shown = Screen.shown(activity);
        assertTrue(shown instanceof WeatherFragment);
        WebView webView = shown.getView().findViewById(R.id.web_module_webview);
        assertEquals(standIn.server.getBaseUrl() + "/content/weather.html", shadowOf(webView).getLastLoadedUrl());
        // A null lookup shows the weather layout has no top navigation container.
        assertNull(shown.getView().findViewById(R.id.web_module_nav_container_top));
        assertEquals("Weather", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void thePagePausesWhenTheAppIsLeftAndResumesOnReturn() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Weather");
        // The Screen helper does the checking itself; this test only supplies the WebView.
        Screen.pausedAndResumed(activity, activity.findViewById(R.id.web_module_webview));
    }
}
