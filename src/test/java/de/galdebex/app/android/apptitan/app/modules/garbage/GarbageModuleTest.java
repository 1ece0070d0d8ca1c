/*
 * Robolectric tests of the garbage calendar, run through MainActivity on a screen 2000dp tall so
 * that long lists bind many rows at once. The @Before method keeps the ActivityController, which
 * lets a test pause and resume the app while an answer is on its way. Tests open the module, move
 * from the overview's buttons to the street, district, detail and reminder screens, filter through
 * the toolbar's SearchView, and poll with StandIn.waitFor, because loads finish asynchronously.
 * Some tests rewrite garbage.json, restart the server and point the app's config at its new base
 * URL. The reminder tests read and write the server's "garbage_reminders" map while holding the
 * server object's lock. One test runs the two schedule tasks directly to check how dates become
 * section and item rows.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.modules.garbage.task.ParseSchedulesTask;
import de.galdebex.app.android.apptitan.app.modules.garbage.task.ScheduleLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The garbage calendar through the app as it is joined, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class GarbageModuleTest {

    /**
     * Matches a date section header such as "Monday: 21.12.2026"; it is used to tell header rows
     * from collection rows.
     */
    private static final String DATE_HEADER = "\\w+day: \\d\\d\\.\\d\\d\\.\\d{4}";

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity activity;
    /**
     * Kept so that leaveAndComeBack can pause and resume this same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        // as AppRun.start, keeping the controller to leave the app and come back
        AppRun.prepare(standIn.server);
        // setup drives the activity through create, start and resume, so it is on screen before
        // each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the app config has loaded, so AppRun.open and AppRun.entry can find the
        // module's entry.
        StandIn.waitFor(() -> TitanApp.getInstance().getAppConfig().hasData());
    }

    @Test
    public void overviewShowsNextDatesInDateSectionsWithBinAndDistrict() {
        AppRun.open(activity, "Garbage");
        List<String> text = texts(R.id.fragment_garbage_overview_recycler_view);
        // The first four rows are the three buttons and the title of the dates section.
        assertEquals(Arrays.asList("Find your street", "Choose your district", "My reminders", "Next collection dates"),
                text.subList(0, 4));
        String lastDate = "";
        // Steps by two because a collection row has two texts, its type then its district; a
        // header has one, so i-- makes the next step advance by one. For example, a header at 4
        // leads to a title at 5, its district at 6 and the next row at 7.
        for (int i = 4; i < text.size(); i += 2) {
            // a date section, then its waste types with their district
            if (text.get(i).matches(DATE_HEADER)) {
                // Reorders dd.mm.yyyy into yyyymmdd so that string order is date order:
                // "21.12.2026" becomes "20261221".
                String date = text.get(i).replaceAll(".*(\\d\\d)\\.(\\d\\d)\\.(\\d{4})", "$3$2$1");
                // Strictly greater, so each date has a single section and the sections ascend.
                assertTrue(date.compareTo(lastDate) > 0);
                lastDate = date;
                i--;
            } else {
                assertTrue(text.get(i + 1), text.get(i + 1).matches("District: (North|South|Old Town)"));
            }
        }
        // At least one date section must have been seen.
        assertTrue(lastDate.length() > 0);
        List<String> types = Arrays.asList("Residual waste", "Organic waste", "Paper", "Packaging", "Bulky waste");
        int[] bins = {R.drawable.ic_garbage_grey, R.drawable.ic_garbage_brown, R.drawable.ic_garbage_blue,
                R.drawable.ic_garbage_yellow, R.drawable.ic_garbage_sperrmuell};
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_garbage_overview_recycler_view);
        int rows = 0;
        // Only the row views currently attached are checked; rows with a bin icon are collection
        // rows, and headers and buttons have none.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.item_garbage_next_clearance_icon);
            if (icon != null) {
                String title = ((TextView) row.findViewById(R.id.item_garbage_next_clearance_title)).getText().toString();
                // The title's position in the types list picks the expected drawable, and
                // getCreatedFromResId gives the resource the icon was loaded from; a title outside
                // the list gives index -1 and ends the test with an exception.
                assertEquals(title, bins[types.indexOf(title)], shadowOf(icon.getDrawable()).getCreatedFromResId());
                rows++;
            }
        }
        // At least five collection rows must be bound on this tall screen.
        assertTrue(rows >= 5);
    }

    @Test
    public void screensAnsweredWhileTheAppIsLeftShowWhenComingBack() {
        // each screen opens and the app is left at once: its answer arrives while it is paused
        activity.showFragment(TitanApp.getInstance().getModuleFactory().createFragment(AppRun.entry("Garbage")),
                FragmentAction.REPLACE_WITH_BACKSTACK);
        // The overview is left right after it is shown, so its schedule answer arrives while the
        // activity is paused.
        leaveAndComeBack();
        // More than six texts means that, beyond the buttons and the section title, dates were
        // bound after resuming.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_overview_recycler_view).size() > 6);
        assertEquals("Next collection dates", texts(R.id.fragment_garbage_overview_recycler_view).get(3));

        activity.findViewById(R.id.viewholder_garbage_district_button).performClick();
        leaveAndComeBack();
        // Three texts is the full district list.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_list).size() == 3);

        Screen.row(activity.findViewById(R.id.fragment_garbage_district_list), "District North").performClick();
        leaveAndComeBack();
        // The detail of District North shows its schedule once the answer is applied after
        // resuming.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_detail_list).contains("Paper"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        // Two pops go from the detail back past the district list to the overview.
        activity.getSupportFragmentManager().popBackStackImmediate();
        StandIn.waitFor(() -> activity.findViewById(R.id.viewholder_garbage_street_button) != null);
        activity.findViewById(R.id.viewholder_garbage_street_button).performClick();
        leaveAndComeBack();
        // Seven texts is the full street list.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_street_list).size() == 7);

        activity.getSupportFragmentManager().popBackStackImmediate();
        StandIn.waitFor(() -> activity.findViewById(R.id.viewholder_garbage_reminder_button) != null);
        activity.findViewById(R.id.viewholder_garbage_reminder_button).performClick();
        leaveAndComeBack();
        // No reminders exist yet, so the list shows its empty title.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_reminder_list)
                .contains(activity.getString(R.string.apptitan_empty_list_title)));
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void rowsOfADistrictWithoutTitleLeaveReusedRowsTheirTitle() throws Exception {
        // a district without title first, with six collections every day
        JSONObject data = new JSONObject(FileUtils.readFileToString(new File("stubs/server/data/content/garbage.json"), "UTF-8"));
        JSONArray daily = new JSONArray();
        // Six collections that alternate between types 1 and 2, each due every day from the same
        // first date, so every day has six rows for this district.
        for (int type : new int[] {1, 2, 1, 2, 1, 2}) {
            daily.put(new JSONObject().put("waste_type", type).put("first", "2025-01-01").put("every_days", 1));
        }
        // Put first in the districts array, with id 10 and an empty title.
        JSONArray districts = new JSONArray().put(new JSONObject().put("id", 10).put("title", "").put("collections", daily));
        for (int i = 0; i < data.getJSONArray("districts").length(); i++) {
            districts.put(data.getJSONArray("districts").get(i));
        }
        // The restarted server may have a new base URL, so the app's config is pointed at it
        // before the module loads.
        TitanApp.getInstance().getConfig().setUrl(standIn.restartWith("content/garbage.json",
                data.put("districts", districts).toString()).getBaseUrl());

        // the district list: the row of the untitled district is reused for the first match
        AppRun.open(activity, "Garbage");
        activity.findViewById(R.id.viewholder_garbage_district_button).performClick();
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_list).size() == 3);
        // The wait needs the list's texts to equal exactly the two matching names, so any other
        // text shown in a reused row fails it.
        search("TH", R.id.fragment_garbage_district_list, "District North", "District South");

        // the overview: scrolled to its end, the rows of the untitled district are reused below
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_garbage_overview_recycler_view);
        // Waits until the adapter holds more than 16 items, so scrolling the short screen reuses
        // row views.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 16);
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 40);
            // Idling the main looper after each 40-pixel step runs layout and binding before the
            // next check of canScrollVertically.
            ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = AppRun.visibleText(list.getChildAt(i));
            // Each row visible at the end that is not a date header must show exactly a title and
            // a district line naming North, South or Old Town.
            if (!row.get(0).matches(DATE_HEADER)) {
                assertTrue(row.toString(), row.size() == 2 && row.get(1).matches("District: (North|South|Old Town)"));
            }
        }
    }

    @Test
    public void overviewOfflineShowsToastAndTheButtonsOnly() {
        // Set before opening, so the overview's load finds no active network.
        offline();
        AppRun.open(activity, "Garbage");
        assertEquals(activity.getString(R.string.network_unavailable_short), ShadowToast.getTextOfLatestToast());
        // Only the three buttons remain, with no dates section title.
        assertEquals(Arrays.asList("Find your street", "Choose your district", "My reminders"),
                texts(R.id.fragment_garbage_overview_recycler_view));
    }

    @Test
    public void collectionDatesBecomeDateSectionsEachFollowedByItsRows() throws Exception {
        // org.json accepts the single-quoted strings. There are three dates, and the middle one
        // has no collections.
        JSONArray dates = new JSONArray("[{'date': {'date': '2026-12-21 06:00:00'}, 'variant': ["
                + "{'district': {'id': 11, 'title': 'North'}, 'waste_type': {'id': 1, 'title': 'Residual waste'},"
                + " 'variant': {'id': 1, 'title': 'Residual waste'}},"
                + "{'district': {'id': 12, 'title': 'South'}, 'waste_type': {'id': 3, 'title': 'Paper'},"
                + " 'variant': {'id': 3, 'title': 'Paper'}}]},"
                + "{'date': {'date': '2026-12-22 06:00:00'}, 'variant': []},"
                + "{'date': {'date': '2026-12-23 06:00:00'}, 'variant': [{'district': {'id': 12, 'title': 'South'},"
                + " 'waste_type': {'id': 4, 'title': 'Packaging'}, 'variant': {'id': 4, 'title': 'Packaging'}}]}]");
        List<List<ScheduleItem>> result = new ArrayList<>();
        ParseSchedulesTask overview = new ParseSchedulesTask(dates, "module");
        // Each task hands its rows to the callback; the waits follow because execute runs the work
        // off the calling thread.
        overview.callback = result::add;
        overview.execute("");
        StandIn.waitFor(() -> result.size() == 1);
        // The detail task takes district id 12 and the title "South"; the expected rows below
        // carry that title on each item, including the one whose source district is North.
        ScheduleLoadTask detail = new ScheduleLoadTask(dates, 12, "South", "module");
        detail.callback = result::add;
        detail.execute("");
        StandIn.waitFor(() -> result.size() == 2);
        // the overview keeps a date without collections as an empty section, the detail drops it
        assertEquals(Arrays.asList("21.12.2026", "Residual waste 1 North 21.12.2026", "Paper 3 South 21.12.2026",
                "22.12.2026", "23.12.2026", "Packaging 4 South 23.12.2026"), describe(result.get(0)));
        assertEquals(Arrays.asList("21.12.2026", "Residual waste 1 South 21.12.2026", "Paper 3 South 21.12.2026",
                "23.12.2026", "Packaging 4 South 23.12.2026"), describe(result.get(1)));
    }

    @Test
    public void streetsListWithFastScrollerSearchAndTapOpensTheDistrict() {
        AppRun.open(activity, "Garbage");
        activity.findViewById(R.id.viewholder_garbage_street_button).performClick();
        // Seven texts is the full street list.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_street_list).size() == 7);
        assertEquals(Arrays.asList("Ahornweg", "Birkenallee", "Kirchgasse", "Lindenstraße", "Marktplatz", "Rosenweg",
                "Seestraße"), texts(R.id.fragment_garbage_street_list));

        // dragging the fast scroller to the bottom shows the last street's letter
        ViewGroup scroller = (ViewGroup) activity.findViewById(R.id.fragment_garbage_street_scroll_container);
        // Touches down one pixel inside the left edge of the scroller's bar, which is child 1, at
        // the container's bottom edge; child 0 is the bubble that shows the letter, and the last
        // street is "Seestraße".
        long now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                scroller.getChildAt(1).getLeft() + 1, scroller.getHeight() - 1, 0));
        assertEquals("S", ((TextView) scroller.getChildAt(0)).getText().toString());

        // the search matches the street or its district, ignoring case
        search("WEG", R.id.fragment_garbage_street_list, "Ahornweg", "Rosenweg");
        // "old town" matches no street name but the district of Kirchgasse and Marktplatz.
        search("old town", R.id.fragment_garbage_street_list, "Kirchgasse", "Marktplatz");
        // No match shows the list's empty title as its only text.
        search("xyz", R.id.fragment_garbage_street_list, activity.getString(R.string.apptitan_empty_list_title));
        // An empty query brings back all seven streets in their original order.
        search("", R.id.fragment_garbage_street_list, "Ahornweg", "Birkenallee", "Kirchgasse", "Lindenstraße",
                "Marktplatz", "Rosenweg", "Seestraße");

        Screen.tap(activity.findViewById(R.id.fragment_garbage_street_list), "Rosenweg");
        // Rosenweg belongs to District South, whose detail opens from the street list.
        StandIn.waitFor(() -> activity.findViewById(R.id.fragment_garbage_district_detail_title_textview) != null
                && texts(R.id.fragment_garbage_district_detail_title_textview).contains("District South"));
    }

    @Test
    public void districtsListSearchAndTapOpensTheDetail() {
        AppRun.open(activity, "Garbage");
        activity.findViewById(R.id.viewholder_garbage_district_button).performClick();
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_list).size() == 3);
        assertEquals(Arrays.asList("District North", "District South", "District Old Town"),
                texts(R.id.fragment_garbage_district_list));

        // "TH" matches North and South regardless of case, and not Old Town.
        search("TH", R.id.fragment_garbage_district_list, "District North", "District South");
        search("nowhere", R.id.fragment_garbage_district_list, activity.getString(R.string.apptitan_empty_list_title));
        search("town", R.id.fragment_garbage_district_list, "District Old Town");

        Screen.tap(activity.findViewById(R.id.fragment_garbage_district_list), "District Old Town");
        StandIn.waitFor(() -> activity.findViewById(R.id.fragment_garbage_district_detail_title_textview) != null
                && texts(R.id.fragment_garbage_district_detail_title_textview).contains("District Old Town"));
    }

    @Test
    public void districtDetailShowsTheScheduleAlsoFromTheCacheWhenOffline() {
        List<String> schedule = openDetail("District North");
        // The schedule starts with a date section.
        assertTrue(schedule.get(0).matches(DATE_HEADER));
        assertTrue(schedule.containsAll(Arrays.asList("Residual waste", "Organic waste", "Paper", "Packaging")));
        // North has no bulky waste collection.
        assertTrue(!schedule.contains("Bulky waste"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        AppRun.settle();
        // Offline only after the first load, so the second opening depends on what was cached by
        // then.
        offline();
        Screen.tap(activity.findViewById(R.id.fragment_garbage_district_list), "District North");
        // The same rows as the online load are expected, though the toast below still reports no
        // network.
        StandIn.waitFor(() -> schedule.equals(texts(R.id.fragment_garbage_district_detail_list)));
        assertEquals(activity.getString(R.string.network_unavailable_short), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderDialogAddsTheCheckedAndRemovesTheUnchecked() {
        openDetail("District South");
        MaterialDialog dialog = reminderDialog();
        // The dialog lists the five waste types in this order; their ids, as the waits below show,
        // are 1 to 5.
        assertEquals(Arrays.asList("Residual waste", "Organic waste", "Paper", "Packaging", "Bulky waste"),
                dialog.getItems().stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        // No reminders are set for South at the start.
        assertArrayEquals(new Integer[0], dialog.getSelectedIndices());

        // checking two waste types adds them
        dialog.setSelectedIndices(new Integer[] {0, 2});
        // Dismissing applies the selection: indices 0 and 2 become waste type ids 1 and 3 on the
        // server under district "12".
        dialog.dismiss();
        StandIn.waitFor(() -> southReminders().equals(Arrays.asList(1L, 3L)));
        AppRun.settle();
        dialog = reminderDialog();
        // The dialog opened again checks what the server now holds.
        assertArrayEquals(new Integer[] {0, 2}, dialog.getSelectedIndices());

        // unchecking one and checking another: the unchecked is removed, the checked added
        dialog.setSelectedIndices(new Integer[] {2, 3});
        dialog.dismiss();
        // Going from {0, 2} to {2, 3} removes id 1 and adds id 4, which leaves 3 and 4.
        StandIn.waitFor(() -> southReminders().equals(Arrays.asList(3L, 4L)));
        AppRun.settle();

        // unchecking all removes all, and the detail shows none
        dialog = reminderDialog();
        dialog.setSelectedIndices(new Integer[0]);
        dialog.dismiss();
        // An empty selection removes every South reminder.
        StandIn.waitFor(() -> southReminders().isEmpty());
        AppRun.settle();
        assertArrayEquals(new Integer[0], reminderDialog().getSelectedIndices());
    }

    @Test
    public void myRemindersGroupedByDistrictRefreshAndRemoveWithUndoOnNetworkError() throws Exception {
        AppRun.open(activity, "Garbage");
        activity.findViewById(R.id.viewholder_garbage_reminder_button).performClick();
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_reminder_list)
                .contains(activity.getString(R.string.apptitan_empty_list_title)));

        // reminders set meanwhile (on another screen) show after a pull to refresh
        synchronized (standIn.server) {
            Map<String, Object> device = deviceReminders();
            device.put("11", new ArrayList<Object>(Arrays.asList(1L, 3L)));
            device.put("13", new ArrayList<Object>(Arrays.asList(3L)));
        }
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
        Screen.pull(refresh);
        List<String> all = Arrays.asList(activity.getString(R.string.garbage_reminder_header), "District: North",
                "Residual waste", "Paper", "District: Old Town", "Paper");
        // The list groups reminders under a header and one line per district: North with two
        // types, Old Town with one.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_reminder_list).equals(all));

        // tap, confirm: the row goes and the server forgets it
        Screen.tap(activity.findViewById(R.id.fragment_garbage_reminder_list), "Residual waste");
        confirm();
        // Only id 3 remains for district "11" on the server.
        StandIn.waitFor(() -> deviceReminders().get("11").equals(Arrays.asList(3L)));
        assertEquals(Arrays.asList(activity.getString(R.string.garbage_reminder_header), "District: North", "Paper",
                "District: Old Town", "Paper"), texts(R.id.fragment_garbage_reminder_list));

        // a district the server no longer knows: its failure answer brings the row back with its district
        JSONObject data = new JSONObject(FileUtils.readFileToString(new File("stubs/server/data/content/garbage.json"), "UTF-8"));
        // Removes the third district from the served data, so the server no longer knows the one
        // whose reminder is removed next.
        data.getJSONArray("districts").remove(2);
        TitanApp.getInstance().getConfig().setUrl(standIn.restartWith("content/garbage.json", data.toString()).getBaseUrl());
        Screen.tap(activity.findViewById(R.id.fragment_garbage_reminder_list), "District: Old Town", "Paper");
        confirm();
        // Five texts again means the row and its district line came back after the failure answer.
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_reminder_list).size() == 5);
        assertEquals(Arrays.asList(activity.getString(R.string.garbage_reminder_header), "District: North", "Paper",
                "District: Old Town", "Paper"), texts(R.id.fragment_garbage_reminder_list));

        // without the server the last reminder of a district comes back with its district
        standIn.server.stop();
        Screen.tap(activity.findViewById(R.id.fragment_garbage_reminder_list), "District: Old Town", "Paper");
        confirm();
        // Right after confirming, the adapter holds three items, the header, North and its Paper
        // row, because the Old Town group has gone before the failure comes back.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.fragment_garbage_reminder_list)).getAdapter().getItemCount());
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_reminder_list).size() == 5);
        assertEquals(Arrays.asList(activity.getString(R.string.garbage_reminder_header), "District: North", "Paper",
                "District: Old Town", "Paper"), texts(R.id.fragment_garbage_reminder_list));
    }

    // ---- helpers ----

    private List<String> texts(int id) {
        // Runs the tasks posted on the main looper first, so the texts reflect finished binds and
        // fragment changes.
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(id);
        // A missing view gives an empty list, so the waitFor polls keep trying instead of
        // throwing.
        return view == null ? new ArrayList<String>() : AppRun.visibleText(view);
    }

    private static List<String> describe(List<ScheduleItem> items) {
        List<String> rows = new ArrayList<>();
        for (ScheduleItem item : items) {
            rows.add(item.isHeader() ? item.getDate()
                    : item.getTitle() + " " + item.getGarbageType() + " " + item.getDistrictTitle() + " " + item.getDate());
        }
        return rows;
    }

    /** Leaves the app right after a tap, so the screen's answer arrives while paused, and comes back. */
    private void leaveAndComeBack() {
        controller.pause();
        // Settling while paused lets the screen's answer arrive before the activity resumes.
        AppRun.settle();
        controller.resume();
    }

    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the module's check reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Types into the toolbar's search and waits for the list to show what is expected. */
    private void search(String query, int listId, String... expected) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_menu_search).getActionView()).setQuery(query, false);
        StandIn.waitFor(() -> texts(listId).equals(Arrays.asList(expected)));
    }

    private void confirm() {
        // The latest dialog is the confirmation opened by the tap just before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the button's message, which runs the dialog's listener
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Opens a district's detail from the district list and returns the schedule shown. */
    private List<String> openDetail(String district) {
        AppRun.open(activity, "Garbage");
        activity.findViewById(R.id.viewholder_garbage_district_button).performClick();
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_list).size() == 3);
        Screen.tap(activity.findViewById(R.id.fragment_garbage_district_list), district);
        StandIn.waitFor(() -> texts(R.id.fragment_garbage_district_detail_list).size() > 3);
        return texts(R.id.fragment_garbage_district_detail_list);
    }

    private MaterialDialog reminderDialog() {
        activity.findViewById(R.id.fragment_garbage_district_detail_reminder_button).performClick();
        AppRun.settle();
        // The reminder dialog is the MaterialDialog shown last.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> deviceReminders() {
        synchronized (standIn.server) {
            // The map holds one entry per device, and the first value is read; it throws if the
            // map is empty, which southReminders checks first.
            return (Map<String, Object>) standIn.server.keptMap("garbage_reminders").values().iterator().next();
        }
    }

    private List<Object> southReminders() {
        synchronized (standIn.server) {
            // Key "12" is South's district id.
            Object ids = standIn.server.keptMap("garbage_reminders").isEmpty() ? null : deviceReminders().get("12");
            // Copied while holding the lock, so the caller compares a snapshot and not the
            // server's live list.
            return ids == null ? new ArrayList<Object>() : new ArrayList<Object>((List<?>) ids);
        }
    }
}
