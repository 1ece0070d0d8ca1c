/*
 * Robolectric tests of the news module. They cover the list with its banner and rows, row layout
 * by template, and the detail screen with its read-more and share actions. They also cover opening
 * an item from a notification intent, feeds with missing banner, missing dates or missing content,
 * scroll position after coming back, and pull to refresh. Most tests go through openNews, which
 * waits for the feed in JsonFileCache before opening the tab and then waits for seven adapter
 * items. Other tests build entries by hand and show NewsListFragment directly, reusing one
 * activity across their steps.
 */
package de.galdebex.app.android.apptitan.app.modules.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsListFragment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {

    /**
     * This uuid names the News module's feed in JsonFileCache and in the disk cache. Hand-built
     * entries reuse it so they read the same data.
     */
    private static final String NEWS_UUID = "4b86bb8d-ca70-41b8-9d2c-fa526d6b22d5";

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;

    private RecyclerView openNews() {
        activity = AppRun.start(standIn.server);
        // the start screen's feed reaches the disk cache, which is written in the background,
        // before the tab is tapped again: a second download within 15 minutes is skipped, and
        // the new screen reads that cache
        StandIn.waitFor(() -> new JsonFileCache().readJsonArray(NEWS_UUID) != null);
        AppRun.open(activity, "News");
        RecyclerView list = activity.findViewById(R.id.news_module_list_view);
        // The count is exact: seven items, the first of which is the banner.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        return list;
    }

    @Test
    public void listShowsBannerAndRowsWithDatePreviewAndThumbnail() throws Exception {
        RecyclerView list = openNews();
        String base = standIn.server.getBaseUrl();
        // The banner is item 0 and is served through the file proxy with a width segment.
        assertTrue(Screen.imageUrl(list.getChildAt(0).findViewById(R.id.recycler_header_image)).startsWith(base + "/fileproxy/news-banner.png/w"));
        // Child 1 is the first news row, because child 0 is the banner.
        View row = list.getChildAt(1);
        // The visible texts appear in order: date, title, preview. The date format is
        // day.month.two-digit-year, then the time and "Uhr".
        assertEquals(Arrays.asList("14.06.24, 09:30 Uhr", "Summer festival on the market square",
                "Music, food stalls, a café and a children's programme from 2 pm to 10 pm."), AppRun.visibleText(row));
        // Rows use the thumbnail path; the detail screen uses the width path instead.
        assertTrue(Screen.imageUrl(row.findViewById(R.id.news_image_image_view)).startsWith(base + "/fileproxy/sample.png/thumbnail_"));
    }

    @Test
    public void templateChoosesTheRowLayout() throws Exception {
        openNews();
        // This entry's meta has no header_image, so the list has no banner and child 0 is a row.
        JSONObject entry = new JSONObject().put("uuid", NEWS_UUID).put("meta", new JSONObject())
                .put("parameter", standIn.server.getBaseUrl() + "/content/news.json");
        for (String template : new String[]{"default_no_date", "big_item"}) {
            entry.getJSONObject("meta").put("template", template);
            // REPLACE adds no back stack entry; each loop pass simply swaps the fragment.
            activity.showFragment(NewsListFragment.newInstance("News", entry), FragmentAction.REPLACE);
            AppRun.settle();
            LinearLayout row = (LinearLayout) ((RecyclerView) activity.findViewById(R.id.news_module_list_view)).getChildAt(0);
            boolean big = template.equals("big_item");
            // For example, big_item gives a vertical row that shows date and title, while
            // default_no_date gives a horizontal row that shows the title only.
            assertEquals(big ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, row.getOrientation());
            assertEquals(big ? Arrays.asList("14.06.24, 09:30 Uhr", "Summer festival on the market square")
                    : Arrays.asList("Summer festival on the market square"), AppRun.visibleText(row));
        }
    }

    @Test
    public void tapOpensTheDetailWithReadMoreAndShare() throws Exception {
        // Child 1 is the first news row, just below the banner.
        openNews().getChildAt(1).performClick();
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof NewsDetailFragment);
        String base = standIn.server.getBaseUrl();
        View detail = activity.findViewById(R.id.news_detail_scrollview);
        // Only date, title and the Read more button count as visible text here; the description is
        // in a WebView.
        assertEquals(Arrays.asList("14.06.24, 09:30 Uhr", "Summer festival on the market square", "Read more"),
                AppRun.visibleText(detail));
        WebView description = activity.findViewById(R.id.detail_page_description);
        // the page goes in as data, not as a data: URL that the '#' of the CSS would cut short
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<body><p>Music, food stalls"));
        // The detail image uses the width path of the file proxy, not the thumbnail path used in
        // rows.
        assertTrue(Screen.imageUrl(activity.findViewById(R.id.news_detail_image_view)).startsWith(base + "/fileproxy/sample.png/w"));

        activity.findViewById(R.id.news_detail_read_more_button).performClick();
        Intent browser = Screen.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Read more opens the item's link in a VIEW intent.
        assertEquals(base + "/content/page.html", browser.getDataString());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_module_news_share, 0);
        Intent share = Screen.chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(base + "/content/page.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationOpensItsNewsItemDirectly() {
        // the app started from a tapped push notification, as NotificationHelper builds its intent
        TitanApp app = TitanApp.getInstance();
        // This test builds the activity itself instead of calling AppRun.start. It therefore sets
        // the device id and the server URL first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getConfig().setUrl(standIn.server.getBaseUrl());
        // The intent carries both the module uuid and the news item uuid.
        Intent tapped = new Intent(app, MainActivity.class).putExtra("moduleUuid", NEWS_UUID)
                .putExtra("newsitemUuid", "c174d8b2-b153-4982-91fb-78ac54cfa37e");
        // setup() drives the activity through create, start and resume with the tapped intent.
        activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        StandIn.waitFor(() -> Screen.shown(activity) instanceof NewsDetailFragment);
        AppRun.settle();
        // Index 1 is the title, because the date comes before it.
        assertEquals("New opening hours at the town hall",
                AppRun.visibleText(activity.findViewById(R.id.news_detail_scrollview)).get(1));
    }

    @Test
    public void feedWithoutBannerObjectOrDateAndEmptyFeedWithPendingItemShow() throws Exception {
        activity = AppRun.start(standIn.server);
        String base = standIn.server.getBaseUrl();
        // a header_image that is no object shows no banner; an entry without pub_date no date
        JSONObject entry = new JSONObject().put("uuid", "3e7a9c1b-5d2f-4a8e-b6c0-9f1d3b5a7e42")
                .put("meta", new JSONObject().put("header_image", JSONObject.NULL))
                .put("parameter", base + "/content/news-undated.json");
        activity.showFragment(NewsListFragment.newInstance("News", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        RecyclerView list = activity.findViewById(R.id.news_module_list_view);
        StandIn.waitFor(() -> list.getAdapter() != null);
        // There is exactly one item: no banner, and one news row.
        assertEquals(1, list.getAdapter().getItemCount());
        // The row shows the title only, since this entry has no pub_date.
        assertEquals(Arrays.asList("Flea market in the old town"), AppRun.visibleText(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        AppRun.settle();
        // The detail also shows only the title, so neither a date nor a Read more button is
        // visible.
        assertEquals(Arrays.asList("Flea market in the old town"),
                AppRun.visibleText(activity.findViewById(R.id.news_detail_scrollview)));

        // nor does a header_image without a src
        entry.getJSONObject("meta").put("header_image", new JSONObject());
        activity.showFragment(NewsListFragment.newInstance("News", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        RecyclerView noSource = activity.findViewById(R.id.news_module_list_view);
        StandIn.waitFor(() -> noSource.getAdapter() != null);
        // An empty header_image object still adds no banner, so the count stays at one.
        assertEquals(1, noSource.getAdapter().getItemCount());

        // an empty feed while a notification's item waits shows the banner and the empty view
        activity.getIntent().putExtra("newsitemUuid", "c174d8b2-b153-4982-91fb-78ac54cfa37e");
        // A new uuid means no cached feed exists, and the URL is unknown to the server, so the
        // feed comes out empty. The meta also gets a banner with a src.
        entry.put("uuid", "7c2e4a6f-1b3d-4f5a-9e8c-0d2b4f6a8c13").put("parameter", base + "/content/no-such-feed.json")
                .getJSONObject("meta").put("header_image", new JSONObject().put("src", "news-banner.png"));
        activity.showFragment(NewsListFragment.newInstance("News", entry), FragmentAction.REPLACE_WITH_BACKSTACK);
        AppRun.settle();
        RecyclerView empty = activity.findViewById(R.id.news_module_list_view);
        StandIn.waitFor(() -> empty.getAdapter() != null);
        // Two items: the banner and the empty view.
        assertEquals(2, empty.getAdapter().getItemCount());
        assertEquals(Arrays.asList(activity.getString(R.string.apptitan_empty_view_title)),
                AppRun.visibleText(empty.getChildAt(1)));
    }

    @Test
    public void scrollPositionIsKeptWhenComingBackFromTheDetail() {
        RecyclerView list = openNews();
        // Scrolls to the seventh and last item.
        list.scrollToPosition(6);
        AppRun.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        // This guards the later equality check, which would pass trivially if the list had never
        // moved from item 0.
        assertTrue(first > 0);
        list.getChildAt(1).performClick();
        AppRun.settle();
        // Back pops the detail and returns to the list.
        activity.onBackPressed();
        AppRun.settle();
        RecyclerView again = activity.findViewById(R.id.news_module_list_view);
        // The list shown after coming back starts at the same first visible item as before.
        assertEquals(first, ((LinearLayoutManager) again.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void pullToRefreshDownloadsTheListAgain() throws Exception {
        RecyclerView list = openNews();
        // Deleting the cached feed and removing the adapter means only a fresh download can bring
        // back the seven items.
        DiskCache.getInstance(TitanApp.getInstance().getConfig(), activity).getCacheFile(NEWS_UUID, "json").delete();
        list.setAdapter(null);
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
    }
}
