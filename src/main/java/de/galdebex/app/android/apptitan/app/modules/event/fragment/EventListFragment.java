/*
 * Shows a module's events either as a calendar, one month at a time, or as a flat list with month
 * section headers. The template in the item's meta JSON chooses between them. onCreate reads the
 * uuid and the download parameter from the argument JSON. onCreateView builds the views and first
 * fills the list from the file cache, and onResume starts a JsonDownloader whose onArrayResult
 * callback refills the list. populateList turns the JSON array into EventData: calendar mode keeps
 * every event and filters by currentMonth and currentYear, while list mode inserts headers inline.
 * Each refill sets a new EventListAdapter over displayedEvents.
 */
package de.galdebex.app.android.apptitan.app.modules.event.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.event.adapter.EventListAdapter;
import de.galdebex.app.android.apptitan.app.modules.event.EventData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButton;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader.ResultListener;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends Fragment implements ResultListener {
    private TitanApp app;
    /**
     * The rows handed to the adapter. They are rebuilt on every populate or regroup, and a
     * placeholder entry is added when nothing else is there.
     */
    private List<EventData> displayedEvents;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private String title;
    private String uuid;
    private String parameter;
    private JSONObject itemJson;
    private int layoutId;
    private ApptitanTextView monthTextView;
    private boolean hasHeaderImage;
    /**
     * Every parsed event in calendar mode. The month buttons filter from this list, so changing
     * months needs no new download.
     */
    private List<EventData> events;
    /**
     * Title of the last section header added. populateList resets it to empty, so the first event
     * that has a start month always opens a header.
     */
    private String lastTitle;
    private SimpleDateFormat dateFormat;
    private EventListFragment listFragment;
    /**
     * currentMonth is a zero-based Calendar month (0 is January) and, with currentYear, picks the
     * calendar page. Both being 0 means getMonthTitle has not seeded them yet.
     */
    private int currentMonth;
    private int currentYear;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Becomes true once the download callback has run. After that, loadCachedEvents shows an empty
     * list even when there is no cache.
     */
    private boolean responded;
    private Handler handler;

    /**
     * Only the title and the module item JSON go into the arguments. current_month and
     * current_year are added later by the month buttons, and Bundle.getInt returns 0 while they
     * are absent.
     */
    public static EventListFragment newInstance(String title, JSONObject jsonObject) {
        EventListFragment listFragment = new EventListFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", jsonObject.toString());

        listFragment.setArguments(args);

        return listFragment;
    }

    /**
     * adds a section header to the displayed items
     * checks if item is already in list
     * @param newItem event whose start month is used as header title
     */
    @SuppressWarnings("unused")
    private void addSectionHeader(EventData newItem) {
        // section header
        if (newItem.formatStartMonth() != null && !newItem.formatStartMonth().equals(lastTitle) && layoutId == R.layout.fragment_module_event_list) {
            JSONObject json = new JSONObject();
            try {
                json.put("title", newItem.formatStartMonth());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A title-only EventData with the third constructor flag set; the adapter renders it
            // as a section row.
            EventData eventData = new EventData(getActivity(), json, true, false);
            displayedEvents.add(eventData);
            lastTitle = newItem.formatStartMonth();
        }
    }

    private void addEventIfInMonth(JSONObject item, Date fromDate, Date toDate) {

        if (item == null) return;

        // -99999999 means no date was found. An item with neither date never appears in calendar
        // mode.
        int compareMonth = -99999999;
        int compareYear = -99999999;

        Calendar c = Calendar.getInstance();

        // determine item date
        if (fromDate != null) {
            c.setTime(fromDate);
            compareMonth = c.get(Calendar.MONTH);
            compareYear = c.get(Calendar.YEAR);
        } else if (toDate != null) {
            Log.d("EventModuleFragment", "END DATE MUSS GENUTZT WERDEN!!!");
            c.setTime(toDate);
            compareMonth = c.get(Calendar.MONTH);
            compareYear = c.get(Calendar.YEAR);
        }

        if (compareMonth != -99999999 && compareYear != -99999999) {
            if (currentMonth == compareMonth && currentYear == compareYear) {
                EventData eventData = new EventData(getActivity(), item, false, false);
                // The dates are copied from the values passed in, which regroupEvents takes from
                // the stored EventData.
                eventData.setStartDate(fromDate);
                eventData.setEndDate(toDate);

                displayedEvents.add(eventData);
            }
        }
    }

    /**
     * onResume passes false for freshData and pull-to-refresh passes true; the flag goes to
     * JsonDownloader. The answer arrives in onArrayResult, because this fragment is the listener.
     */
    private void loadEvents(boolean freshData) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
        // load event items
        JsonDownloader jsonDownloader = new JsonDownloader(app, uuid, freshData);
        jsonDownloader.listener = this;
        jsonDownloader.execute(parameter);
    }

    private void updateAdapter() {
        // An empty list gets a single entry with null JSON. As the sole entry, the adapter shows
        // it as the empty view.
        if (displayedEvents.size() == 0) {
            EventData eventData = new EventData(getActivity(), null, false, true);
            displayedEvents.add(eventData);
        }

        // create and assign adapter to list
        EventListAdapter adapter = new EventListAdapter(app, R.layout.item_module_event_list, displayedEvents);
        recyclerView.setAdapter(adapter);

        // end refreshing state
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        // Closes the progress indicator that onCreateView opened.
        ProgressHelper.dismiss();
    }

    private void regroupEvents() {
        displayedEvents = new ArrayList<>();

        // keep only items of the selected month
        for (EventData item : events) {
            addEventIfInMonth(item.getJson(), item.getStartDate(), item.getEndDate());
        }

        updateAdapter();
    }

    /**
     * With load true, the first call seeds currentMonth and currentYear from today and formats
     * today. Later calls, and calls with load false, format the stored month. The format is "MMMM
     * yyyy" with German month names, so currentMonth 2 gives the German name for March followed by
     * the year.
     */
    private String getMonthTitle(boolean load) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.GERMAN);
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        String title;

        // use selected month and year
        if (!load) {
            // The first of the month, so that a day the month lacks (the 31st) does not roll over.
            now.set(Calendar.DAY_OF_MONTH, 1);
            now.set(Calendar.MONTH, currentMonth);
            now.set(Calendar.YEAR, currentYear);
            date = now.getTime();
            title = dateFormat.format(date);
        } else {
            // only set current date if still at 0
            if (currentMonth == 0 && currentYear == 0) {
                currentMonth = now.get(Calendar.MONTH);
                currentYear = now.get(Calendar.YEAR);

                title = dateFormat.format(date);
            } else {
                // Once the month is seeded, the load path returns the same title as the load-false
                // path.
                title = getMonthTitle(false);
            }
        }


        return title;
    }

    private void loadCachedEvents() {
        JsonFileCache fileCache = new JsonFileCache();
        JSONArray cached = fileCache.readJsonArray(uuid);
        // Before any download has answered, a missing cache leaves the screen untouched. After one
        // has answered, populateList runs with null, which shows the empty placeholder and closes
        // the progress indicator.
        if (cached == null) {
            if (responded) {
                cached = null;
            } else {
                return;
            }
        }
        populateList(cached);
    }

    private void populateList(JSONArray jsonArray) {
        displayedEvents = new ArrayList<>();
        events = new ArrayList<>();
        lastTitle = "";

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    EventData eventData = new EventData(getActivity(), jsonObject, false, false);
                    // Calendar mode collects every event and filters later in regroupEvents. List
                    // mode adds events straight to displayedEvents, with headers placed inline.
                    if (layoutId == R.layout.fragment_module_event_calendar) {
                        events.add(eventData);
                    } else {
                        addSectionHeader(eventData);
                        displayedEvents.add(eventData);
                    }
                }
            }

            if (layoutId == R.layout.fragment_module_event_calendar) {
                regroupEvents();
            }
        }
        // This is also reached with a null array, which ends in an empty list with its
        // placeholder.
        updateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // itemJson was parsed in onCreate, which runs before onCreateView.
        JSONObject meta = itemJson.optJSONObject("meta");
        listFragment = this;

        // Restores the calendar page when the view is rebuilt, since the month buttons write these
        // values back into the arguments. Both are 0 on first creation.
        currentMonth = getArguments().getInt("current_month");
        currentYear = getArguments().getInt("current_year");
        app = TitanApp.getInstance();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only message code 1 is handled. It scrolls to the end of the list, posted so
                // that it runs after the RecyclerView's pending layout.
                if (msg.what == 1) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {

                            // scroll to the end of the list
                            if (layoutManager != null) {
                                int pos = recyclerView.getAdapter().getItemCount();
                                layoutManager.scrollToPosition(pos);
                            }
                        }
                    });
                }
            }
        };

        // Calendar is the default when meta or its template is missing. Any template other than
        // "default" selects the list layout.
        layoutId = R.layout.fragment_module_event_calendar;

        if (meta != null && meta.opt("template") != null) {
            if (meta.optString("template").equals("default")) {
                layoutId = R.layout.fragment_module_event_calendar;
            } else {
                layoutId = R.layout.fragment_module_event_list;
            }
        }

        LinearLayout view = (LinearLayout) inflater.inflate(layoutId, container, false);

        // insert calendar header view
        if (layoutId == R.layout.fragment_module_event_calendar) {
            // Called with true so the first view takes its month from today unless the arguments
            // already held one.
            String currentTitle = getMonthTitle(true);
            monthTextView = view.findViewById(R.id.event_calendar_current_month);
            monthTextView.setBackgroundColor(app.getAppTheme().getHighlightColor());
            monthTextView.setTextColor(Color.WHITE);
            monthTextView.setString(currentTitle);

            // setup back button
            ApptitanButton previousButton = view.findViewById(R.id.event_calendar_previous);
            previousButton.setTitleText("<<");
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // previous month
                    if (currentMonth == 0) {
                        currentYear--;
                        currentMonth = 11;
                    } else {
                        currentMonth--;
                    }

                    // Written into the arguments so that a recreated view reopens on this month.
                    listFragment.getArguments().putInt("current_month", currentMonth);
                    listFragment.getArguments().putInt("current_year", currentYear);

                    // set month label
                    String newTitle = getMonthTitle(false);
                    monthTextView.setString(newTitle);

                    // regroup events to include new month
                    regroupEvents();
                }
            });

            // next button
            ApptitanButton nextButton = view.findViewById(R.id.event_calendar_next);
            nextButton.setTitleText(">>");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // next month
                    if (currentMonth == 11) {
                        currentYear++;
                        currentMonth = 0;
                    } else {
                        currentMonth++;
                    }

                    listFragment.getArguments().putInt("current_month", currentMonth);
                    listFragment.getArguments().putInt("current_year", currentYear);

                    // set month label
                    String newTitle = getMonthTitle(false);
                    monthTextView.setString(newTitle);

                    // regroup events to include new month
                    regroupEvents();
                }
            });

            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        recyclerView = view.findViewById(R.id.event_module_list_view);
        layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        ListDividerDecoration dividerDecoration = new ListDividerDecoration(this.getActivity());
        recyclerView.addItemDecoration(dividerDecoration);

        if (meta != null && meta.optJSONObject("header_image") != null && !meta.optJSONObject("header_image").optString("src").isEmpty()) {
            hasHeaderImage = true;
        } else {
            hasHeaderImage = false;
        }

        refreshLayout = view.findViewById(R.id.ptr_layout);
        // Pull-to-refresh asks the downloader for fresh data.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents(true);
            }
        });

        // The progress indicator stays open until updateAdapter closes it.
        ProgressHelper.show(app.getMainActivity());

        // The cached data is shown first; onResume then starts the download that replaces it.
        loadCachedEvents();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String jsonString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(jsonString);
                // optString returns an empty string for a missing key, so uuid and parameter are
                // never null when the JSON parses.
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray jsonArray) {
        // Set before anything else, so a loadCachedEvents call made from here knows the download
        // has answered.
        responded = true;
        if (jsonArray != null) {
            populateList(jsonArray);
        } else {
            // no result, fall back to cached data
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            // A null download result shows the cache, or the empty placeholder if there is none.
            loadCachedEvents();
        }
    }

    @Override
    public void onObjectResult(JSONObject jsonObject) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(title);
        // Every resume starts a download that may use cached data, so the list is refilled after
        // the cache-based first view.
        loadEvents(false);
    }
}
