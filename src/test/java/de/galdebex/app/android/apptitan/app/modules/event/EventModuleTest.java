/*
 * Drives the events tab through the whole app under Robolectric, with the StandIn rule's server
 * supplying events and files. Before each test the default time zone is set to Europe/Berlin, and
 * it is restored afterwards, because month headers, shown times and date parsing all depend on it.
 * The default calendar template shows one month at a time and is stepped with its next and
 * previous buttons. The list template shows every event under month headers. The last test builds
 * EventData directly to check how date strings become instants.
 */
package de.galdebex.app.android.apptitan.app.modules.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/**
 * The events module (tab "Events") against the server stand-in's content/events.json, on a device
 * in the events' zone (Europe/Berlin) unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class EventModuleTest {

    /**
     * In the list template, month headers use German short names. Each event row gives its title
     * and then its date, or a from-to range, as dd.MM.yyyy.
     */
    private static final List<String> LIST = Arrays.asList("Dez. 2026", "Christmas market", "04.12.2026 - 20.12.2026",
            "Jan. 2027", "New Year's reception", "10.01.2027", "Winter flea market", "24.01.2027");

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;
    private TimeZone deviceZone;

    @Before
    public void setZone() {
        // The previous default is kept so that restoreZone can put it back; otherwise later tests
        // in the same JVM would keep running in Berlin time.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** Opens the Events tab, with its meta "template" replaced when template is not null. */
    private void open(String template) throws Exception {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Events", template);
    }

    private List<String> rows() {
        return AppRun.visibleText(activity.findViewById(R.id.event_module_list_view));
    }

    private List<String> screen() {
        return AppRun.visibleText(activity.findViewById(R.id.container));
    }

    /** Steps the calendar from the current month, where it opens, to the given one with its buttons. */
    private void showMonth(int year, int month) {
        Calendar now = Calendar.getInstance();
        // Counts whole months from now to the target, with Calendar's zero-based months, so month
        // must be a Calendar constant. For example, now in month 4 of year Y and target month 11
        // of year Y+1 gives 12 + 11 - 4 = 19 clicks on next.
        int steps = (year - now.get(Calendar.YEAR)) * 12 + month - now.get(Calendar.MONTH);
        // Negative counts click previous instead; each pass moves steps one closer to zero, and
        // the app is settled once after all the clicks.
        for (; steps != 0; steps -= Integer.signum(steps)) {
            activity.findViewById(steps > 0 ? R.id.event_calendar_next : R.id.event_calendar_previous).performClick();
        }
        AppRun.settle();
    }

    private String monthShown() {
        return ((TextView) activity.findViewById(R.id.event_calendar_current_month)).getText().toString();
    }

    @Test
    public void calendarShowsOnlyTheEventsOfTheMonthShown() throws Exception {
        open(null);
        showMonth(2026, Calendar.DECEMBER);
        // The month label gives the full German month name and the year.
        assertEquals("Dezember 2026", monthShown());
        assertEquals(Arrays.asList("Christmas market", "04.12.2026 - 20.12.2026"), rows());
        activity.findViewById(R.id.event_calendar_next).performClick();
        AppRun.settle();
        assertEquals("Januar 2027", monthShown());
        // January's two events without their month header, since the calendar shows no headers.
        assertEquals(LIST.subList(4, 8), rows());
        // Two steps back from January reach November, which has no events, so the empty view title
        // is the only row.
        activity.findViewById(R.id.event_calendar_previous).performClick();
        activity.findViewById(R.id.event_calendar_previous).performClick();
        AppRun.settle();
        assertEquals("November 2026", monthShown());
        assertEquals(Arrays.asList(activity.getString(R.string.apptitan_empty_view_title)), rows());
    }

    @Test
    public void listTemplateShowsAllEventsUnderMonthHeaders() throws Exception {
        open("list");
        assertEquals(LIST, rows());
        // findViewById returns the first row image, which belongs to the first event.
        TitanImageView image = activity.findViewById(R.id.event_list_item_image);
        assertTrue(Screen.imageUrl(image).startsWith(standIn.server.getBaseUrl() + "/fileproxy/event_market.png/thumbnail_"));
    }

    @Test
    public void anEventWithoutAReadableDateAndAHeaderImageThatIsNoObjectStillShowTheList() throws Exception {
        // Reads the server's events data from disk and appends an event whose start date string is
        // empty. The server is then restarted with that content, and the header image is set to a
        // plain string.
        JSONArray events = new JSONArray(FileUtils.readFileToString(new File("stubs/server/data/content/events.json"), "UTF-8"));
        events.put(new JSONObject().put("title", "Open studios").put("appointment_from", new JSONObject().put("date", "")));
        activity = AppRun.start(standIn.restartWith("content/events.json", events.toString()));
        AppRun.entry("Events").getJson().getJSONObject("meta").put("header_image", "events.png");
        AppRun.open(activity, "Events", "list");
        assertEquals(LIST, rows().subList(0, LIST.size()));
        // The undated event is listed right after the known rows, with no month header before it.
        assertEquals("Open studios", rows().get(LIST.size()));
    }

    @Test
    public void pullToRefreshReplacesCachedEventsWithTheServers() throws Exception {
        open("list");
        TitanApp app = TitanApp.getInstance();
        // A stale cached list is written for this id; after the pull the list matches the server
        // again.
        FileUtils.writeStringToFile(DiskCache.getInstance(app.getConfig(), app).getCacheFile("aa57d4e1-0a2c-463d-a4d0-027034293a51", "json"),
                "[{\"title\": \"Old event\", \"appointment_from\": {\"date\": \"2026-12-01 00:00:00\"}}]", "UTF-8");
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        AppRun.settle();
        assertEquals(LIST, rows());
    }

    @Test
    public void detailShowsTheEventOrItsFullDayAndOpensItsLink() throws Exception {
        open("list");
        Screen.tap(activity.findViewById(R.id.event_module_list_view), "Christmas market");
        assertEquals("Christmas market", activity.getSupportActionBar().getTitle());
        String page = standIn.server.getBaseUrl() + "/content/page.html";
        // Start and end are shown as dd.MM.yy - HH:mm in the device zone. The page URL is itself
        // one of the visible texts.
        assertEquals(Arrays.asList("Christmas market", "From 04.12.26 - 16:00 o'clock", "To 20.12.26 - 21:30 o'clock",
                "Mulled wine, crafts and a choir every evening.", "Market square\r\nMarktplatz 1\r\n12345 Musterstadt\r\nGermany", page),
                screen());
        assertTrue(Screen.imageUrl(activity.findViewById(R.id.event_detail_image_view)).startsWith(standIn.server.getBaseUrl() + "/fileproxy/event_market.png/"));
        activity.findViewById(R.id.event_detail_link_button).performClick();
        // The link button goes through a chooser; Screen.chosen returns the VIEW intent for the
        // page.
        Intent view = Screen.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());

        activity.onBackPressed();
        AppRun.settle();
        Screen.tap(activity.findViewById(R.id.event_module_list_view), "New Year's reception");
        // An event without times shows its single date followed by All day.
        assertEquals(Arrays.asList("New Year's reception", "10.01.2027", "All day", "The mayor looks back on the year.", "Town hall"), screen());
    }

    @Test
    public void datesAreReadInTheEventsZoneOrElseTheDevices() throws Exception {
        // Set after setZone, and restoreZone still puts back the original zone. The first event's
        // 16:00 start reads as 15:00Z, so it is taken in Berlin time even on a New York device.
        // The third event's 09:00 is taken in the device zone instead.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        JSONArray events = new JSONArray(FileUtils.readFileToString(new File("stubs/server/data/content/events.json"), "UTF-8"));
        EventData market = new EventData(TitanApp.getInstance(), events.getJSONObject(0), false, false);
        assertEquals(Instant.parse("2026-12-04T15:00:00Z"), market.getStartDate().toInstant());
        assertEquals(Instant.parse("2026-12-20T20:30:00Z"), market.getEndDate().toInstant());
        EventData fleaMarket = new EventData(TitanApp.getInstance(), events.getJSONObject(2), false, false);
        assertEquals(ZonedDateTime.of(2027, 1, 24, 9, 0, 0, 0, ZoneId.of("America/New_York")).toInstant(),
                fleaMarket.getStartDate().toInstant());
    }
}
