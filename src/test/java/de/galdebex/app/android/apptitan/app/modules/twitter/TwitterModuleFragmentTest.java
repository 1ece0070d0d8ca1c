/*
 * Robolectric tests for the tweet timeline tab and its TwitterTweet model. The timeline test waits
 * for the asynchronous load and then checks a tweet row's texts, images and link intents, as well
 * as a retweet row. A second test edits the tab entry's meta to check that a malformed header
 * image adds no header. The rest build TwitterTweet objects directly from JSON to check the
 * relative age text and the removal of URLs from tweet text.
 */
package de.galdebex.app.android.apptitan.app.modules.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.twitter.model.TwitterTweet;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterModuleFragmentTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void timelineRowsShowTweetsAndOpenTheirLinkAndMedia() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Twitter");
        RecyclerView list = activity.findViewById(R.id.twitter_module_list_view);
        // The list fills asynchronously, so the test polls until the adapter holds both tweets,
        // then settles the UI.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        AppRun.settle();
        String base = standIn.server.getBaseUrl();

        View tweet = list.getChildAt(0);
        List<String> texts = AppRun.visibleText(tweet);
        assertEquals("Musterstadt", texts.get(0));
        // The age depends on today's clock, so a regex accepts "a year" or any count of years; the
        // actual text is the failure message.
        assertTrue(texts.get(1), texts.get(1).matches("posted (a year|\\d+ years) ago"));
        // The tweet text is trimmed because removing its URLs can leave whitespace behind.
        assertEquals(Arrays.asList("The summer festival starts at 2 pm on the market square!",
                "musterstadt.example/festival", "pic.twitter.com/fest"), Arrays.asList(texts.get(2).trim(), texts.get(3), texts.get(4)));
        assertEquals(base + "/content/avatar.png", Screen.imageUrl(tweet.findViewById(R.id.twitter_profile_image_view)));
        assertEquals(base + "/content/festival.png", Screen.imageUrl(tweet.findViewById(R.id.twitter_image_image_view)));

        tweet.findViewById(R.id.twitter_item_link).performClick();
        // The link opens the page URL, while the media link opens the tweet's short link instead
        // of the image URL.
        Intent link = Screen.chosen(activity);
        assertEquals(base + "/content/page.html", link.getDataString());
        tweet.findViewById(R.id.twitter_item_image_link).performClick();
        Intent media = Screen.chosen(activity);
        assertEquals("https://t.co/fest2024", media.getDataString());

        list.scrollToPosition(1);
        AppRun.settle();
        // Scrolling binds position 1; findViewHolderForAdapterPosition gives null for a row that
        // is not laid out.
        List<String> retweet = AppRun.visibleText(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(Arrays.asList("Retweeted by Musterstadt", "Town library"), retweet.subList(0, 2));
        assertEquals("Reading night on 21 June", retweet.get(3));
        // Index 2 (the age) is not checked. A size of 4 shows the retweet row has no link or media
        // texts.
        assertEquals(4, retweet.size());
    }

    @Test
    public void aHeaderImageThatIsNoObjectOrHasNoSourceIsNoHeader() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        // The tab entry's meta is edited in place, and the tab is reopened each round so the
        // fragment reads the new value.
        JSONObject meta = AppRun.entry("Twitter").getJson().getJSONObject("meta");
        // A plain string and an object without a source, neither of which is a usable header
        // image.
        for (Object headerImage : new Object[] {"twitter_header.png", new JSONObject()}) {
            meta.put("header_image", headerImage);
            AppRun.open(activity, "Twitter");
            RecyclerView list = activity.findViewById(R.id.twitter_module_list_view);
            StandIn.waitFor(() -> list.getAdapter() != null);
            AppRun.settle();
            // Two items are the tweets alone, so no header row was added.
            assertEquals(2, list.getAdapter().getItemCount());
            assertNull(list.findViewById(R.id.recycler_header_image));
        }
    }

    /**
     * Formats "now minus secondsAgo" in the created_at pattern, in UTC with English names, and
     * returns the age text the model derives from it. For example, age(50) gives a tweet created
     * 50 seconds ago.
     */
    private static String age(long secondsAgo) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String createdAt = format.format(new Date(System.currentTimeMillis() - secondsAgo * 1000));
        return new TwitterTweet(new JSONObject().put("created_at", createdAt), RuntimeEnvironment.getApplication()).getTimeAgo();
    }

    @Test
    public void ageTextFollowsTheElapsedTime() throws Exception {
        long minute = 60, hour = 60 * minute, day = 24 * hour;
        // The boundaries round to the nearest unit: 50 s shows as a minute, 70 minutes as an hour,
        // 20 hours as a day, 35 days as a month and 400 days as a year.
        assertEquals("posted a minute ago", age(50));
        assertEquals("posted 5 minutes ago", age(5 * minute));
        assertEquals("posted an hour ago", age(70 * minute));
        assertEquals("posted 3 hours ago", age(3 * hour));
        assertEquals("posted a day ago", age(20 * hour));
        assertEquals("posted 10 days ago", age(10 * day));
        assertEquals("posted a month ago", age(35 * day));
        assertEquals("posted 5 months ago", age(150 * day));
        assertEquals("posted a year ago", age(400 * day));
        assertEquals("posted 3 years ago", age(1100 * day));
        // Without created_at there is no age text at all.
        assertEquals(null, new TwitterTweet(new JSONObject(), RuntimeEnvironment.getApplication()).getTimeAgo());
    }

    @Test
    public void textDropsItsUrls() throws Exception {
        // Both the https and the http short links are dropped, including the one after the
        // newline; trim removes the leftover whitespace.
        JSONObject json = new JSONObject().put("text", "Road works https://t.co/abc in the Bahnhofstrasse\nhttp://t.co/def");
        assertEquals("Road works in the Bahnhofstrasse", new TwitterTweet(json, RuntimeEnvironment.getApplication()).getText().trim());
        json.put("text", "See www.musterstadt.example");
        // A www address without a scheme stays, and the text comes back unchanged with no trim
        // needed.
        assertEquals("See www.musterstadt.example", new TwitterTweet(json, RuntimeEnvironment.getApplication()).getText());
    }
}
