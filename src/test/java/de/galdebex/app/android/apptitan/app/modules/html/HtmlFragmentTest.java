package de.galdebex.app.android.apptitan.app.modules.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own StandIn. The server
     * held by that StandIn is passed to AppRun.start and is also the base of every expected URL.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void pageRendersIntoTheTemplateWithThemeColoursAndHeaderImage() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Welcome");
        WebView webView = activity.findViewById(R.id.html_module_webview);
        // the page goes in as data, not as a data: URL that the '#' of the CSS would cut short
        StandIn.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // The data field holds the HTML string itself, so the template output can be searched
        // directly.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body><h2>Welcome</h2><p>This app keeps you"));
        // These two checks show that the theme colours were written into the CSS of the template.
        assertTrue(html.contains("color: #212121;"));
        assertTrue(html.contains("a {color: #1565C0;"));

        TitanImageView header = activity.findViewById(R.id.html_module_header_image);
        assertEquals(View.VISIBLE, header.getVisibility());
        String imageUrl = Screen.imageUrl(header);
        // The URL is passed as the failure message so a mismatch shows the actual value. The
        // expected prefix is the server's file proxy with a width segment after the file name.
        assertTrue(imageUrl, imageUrl.startsWith(standIn.server.getBaseUrl() + "/fileproxy/welcome-header.png/w"));
        assertEquals(200, ((HttpURLConnection) new URL(imageUrl).openConnection()).getResponseCode());

        // a header_image that is no object shows the page without a header image
        JSONObject entry = new JSONObject(AppRun.entry("Welcome").getJson().toString());
        entry.getJSONObject("meta").put("header_image", JSONObject.NULL);
        // The new fragment replaces the current one and goes on the back stack.
        activity.showFragment(HtmlFragment.newInstance("Welcome", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        // The WebView is looked up again because the replacing fragment has its own view. The
        // earlier reference still belongs to the previous fragment.
        WebView page = activity.findViewById(R.id.html_module_webview);
        StandIn.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<body><h2>Welcome</h2>"));
        assertEquals(View.GONE, activity.findViewById(R.id.html_module_header_image).getVisibility());
    }

    @Test
    public void pageWithAScriptLoadsFromItsCachedFile() throws Exception {
        // With a script in the page, the content is written to the disk cache and loaded from
        // there rather than passed as data.
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Service");
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Opening hours");
        WebView webView = activity.findViewById(R.id.html_module_webview);
        // The cache file is named by the sub-entry's uuid with the html extension.
        File file = DiskCache.getInstance(TitanApp.getInstance().getConfig(), activity)
                .getCacheFile("2043fe8e-5471-428e-b75f-1c1f1c282b48", "html");
        // The test polls until the file exists and has content, because it only appears after the
        // page has been fetched.
        StandIn.waitFor(() -> file.isFile() && file.length() > 0);
        // The WebView was given a file URL for the cached copy, not a data load.
        assertEquals("file://" + file.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<p id=\"thu\">Thursday: 2 pm to 6 pm</p><script>"));
    }

    @Test
    public void missingContentShowsTheNoDataText() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        // This entry has only a uuid and a parameter pointing at a URL the server does not have.
        // It has no meta at all.
        JSONObject entry = new JSONObject().put("uuid", "5b0c2f7e-0d4a-4c55-9a43-3f1b0e2d6c71")
                .put("parameter", standIn.server.getBaseUrl() + "/content/no-such-page.json");
        activity.showFragment(HtmlFragment.newInstance("Welcome", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        WebView webView = activity.findViewById(R.id.html_module_webview);
        StandIn.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // When nothing can be loaded, the no-data string is the only content of the body.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<body>" + activity.getString(R.string.html_no_data) + "</body>"));

        // once the page is there, the next opening fetches it: the failed first try set no stamp
        entry.put("parameter", standIn.server.getBaseUrl() + "/content/welcome.json");
        activity.showFragment(HtmlFragment.newInstance("Welcome", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        // This must be a fresh lookup, since the previous WebView belongs to the replaced
        // fragment.
        WebView again = activity.findViewById(R.id.html_module_webview);
        StandIn.waitFor(() -> shadowOf(again).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("<h2>Welcome</h2>"));
    }
}
