/*
 * Robolectric tests for the Website tab's WebModuleFragment. They call its WebViewClient directly
 * and check what happens to each kind of link: tel and mailto become intents, same-site pages load
 * in place, and other schemes are swallowed. The tests also check that back walks the page history
 * before the leave dialog appears, that an offline finish shows the network message once, and that
 * an entry without a URL shows the empty view. openWebsite starts the app, opens the tab and
 * returns its WebView, setting the activity field the tests share.
 */
package de.galdebex.app.android.apptitan.app.modules.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WebModuleFragmentTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Set by openWebsite or directly by a test before any use.
     */
    private MainActivity activity;

    private WebView openWebsite() {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Website");
        Fragment shown = Screen.shown(activity);
        assertTrue(shown instanceof WebModuleFragment);
        return shown.getView().findViewById(R.id.web_module_webview);
    }

    @Test
    public void pageLoadsAndLinksDialMailOrLoadInPlace() {
        WebView webView = openWebsite();
        String base = standIn.server.getBaseUrl();
        assertEquals(base + "/content/page.html", shadowOf(webView).getLastLoadedUrl());

        Screen.installDialer(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the WebView does not load the tel link itself; the app starts a dial intent
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+49123456780"));
        Intent dial = Screen.chosen(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49123456780", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@musterstadt.example"));
        Intent mail = Screen.chosen(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@musterstadt.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Returns true, yet the page still loads in the same WebView, because the app loads it
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "/content/weather.html"));
        assertEquals(base + "/content/weather.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        // The market link is swallowed: nothing loads, and no activity is started.
        assertEquals(base + "/content/weather.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePageHistoryBeforeLeaving() {
        WebView webView = openWebsite();
        String base = standIn.server.getBaseUrl();
        // History entries are pushed by hand; the load through the client happens between the two
        // entries, as a real navigation would.
        shadowOf(webView).pushEntryToHistory(base + "/content/page.html");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/content/weather.html");
        shadowOf(webView).pushEntryToHistory(base + "/content/weather.html");

        activity.onBackPressed();
        // The first back goes back in the page history and keeps the fragment shown.
        assertEquals(base + "/content/page.html", webView.getOriginalUrl());
        assertTrue(Screen.shown(activity) instanceof WebModuleFragment);

        activity.onBackPressed();
        // Still one goBack call, so the second back left the history alone and asked to leave
        // instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(activity.getString(R.string.alert_onbackpressed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void offlineAFinishedPageGivesWayToTheMessageOnce() {
        WebView webView = openWebsite();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, standIn.server.getBaseUrl() + "/content/page.html");
        ShadowWebView.LoadData message = shadowOf(webView).getLastLoadData();
        assertTrue(message.data.contains(activity.getString(R.string.network_unavailable_long)));

        // the message finishes loading, under the data URL the WebView gives it
        client.onPageFinished(webView, "data:text/html," + message.data);
        // The same LoadData object means finishing the message page did not load the message
        // again.
        assertSame(message, shadowOf(webView).getLastLoadData());
    }

    @Test
    public void noUrlShowsTheEmptyView() throws Exception {
        activity = AppRun.start(standIn.server);
        // The entry has a uuid and an empty meta, so there is no URL to load.
        JSONObject entry = new JSONObject().put("uuid", "d4600e8b-61b5-4414-9432-2c0d1e7364b6").put("meta", new JSONObject());
        activity.showFragment(WebModuleFragment.newInstance("Website", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        WebView webView = activity.findViewById(R.id.web_module_webview);
        assertEquals(activity.getString(R.string.apptitan_empty_view_title), shadowOf(webView).getLastLoadData().data);
        // The empty view title is loaded as data, and no URL is loaded at all.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
