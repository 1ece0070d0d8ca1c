/*
 * Shows the user's garbage reminders for one module in a pull-to-refresh list. On view creation it
 * first draws any cached district JSON, then always asks the server again. A successful reply is
 * cached and handed, like cached data, to LoadRemindersTask, whose onRemindersLoaded callback
 * stores the parsed list and rebuilds the adapter through refreshList. Each server reply and parse
 * result is applied only while the fragment is resumed and the main activity is not paused.
 * Otherwise the dropped flag is set, onResume repeats the fetch, and onPause clears the spinners
 * so none outlives the screen.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminder.adapter.ReminderAdapter;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model.Reminder;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.load.LoadRemindersTask;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request.GarbageMyRemindersRequest;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageReminderFragment extends Fragment implements LoadRemindersTask.RemindersListener {

    /**
     * Per-module cache key: the entry read in onCreateView and the one written on success are both
     * this prefix plus "_" plus moduleId.
     */
    private static String CACHE_KEY_REMINDER = "garbage_reminder";
    private static String CACHE_KEY_DISTRICT = "garbage_district_reminder";

    private RecyclerView recyclerView;
    private LinearLayout rootView;
    private MainActivity activity;
    private TitanApp app;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True only between onResume and onPause. Together with the activity's paused state, it guards
     * each asynchronous callback.
     */
    private boolean resumed;

    // A result that arrived while paused was dropped; onResume fetches again.
    private boolean dropped;

    private String moduleId;
    /**
     * Shared with the current ReminderAdapter, which changes it in place. It is replaced as a
     * whole when a new load arrives.
     */
    private List<Reminder> items;

    /**
     * The id travels in the arguments Bundle, so onCreate can read it back whenever the system
     * recreates the fragment.
     */
    public static GarbageReminderFragment newInstance(String moduleId) {
        GarbageReminderFragment fragment = new GarbageReminderFragment();

        Bundle args = new Bundle();
        args.putString("module_id", moduleId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_garbage_reminder, container, false);
        app = TitanApp.getInstance();
        activity = app.getMainActivity();

        refreshLayout = rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchReminders();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        setupRecyclerView();
        //try to load cached data
        JSONArray cachedDistricts = new JsonFileCache().readJsonArray(CACHE_KEY_REMINDER + "_" + moduleId);
        // With cached districts, the list is filled from them and the swipe spinner shows that the
        // network refresh is still running. Without them, the progress helper is shown instead.
        // refreshList or onPause clears either one.
        if (cachedDistricts != null && cachedDistricts.length() > 0) {
            refreshLayout.setRefreshing(true);
            processDistricts(cachedDistricts);
        } else {
            ProgressHelper.show(app.getMainActivity());
        }

        fetchReminders();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            moduleId = getArguments().getString("module_id");
        }
        // Keeps this instance, with items and moduleId, across activity recreation such as
        // rotation.
        setRetainInstance(true);
    }

    private void processDistricts(JSONArray jsonArray) {
        // A new task is made for each call because an AsyncTask instance can run only once.
        // Results come back through onRemindersLoaded.
        LoadRemindersTask reminderListLoader = new LoadRemindersTask(jsonArray, moduleId);
        reminderListLoader.listener = this;
        reminderListLoader.execute("");
    }

    @Override
    public void onRemindersLoaded(List<Reminder> reminders) {
        // Results arriving while paused are dropped. onPause() has already cleared the indicators, so
        // nothing is left spinning.
        if (!app.getMainActivity().isPaused() && resumed) {
            // The parsed list replaces items. refreshList then prepends the list header, or builds
            // header plus placeholder when the list is empty.
            items = reminders;
            refreshList();
        } else {
            dropped = true;
        }
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.fragment_garbage_reminder_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to the content do not change the list view's own size.
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Builds a new adapter on every call. An empty or null list becomes [list header,
     * placeholder], and the adapter shows the placeholder as the empty state. items is changed in
     * place. A second call adds no further placeholder or header, because the list is no longer
     * empty and starts with a list header.
     */
    private void refreshList() {
        if (items == null) {
            items = new ArrayList<Reminder>();
        }

        if (items.size() == 0) {
            Reminder placeholder = new Reminder();
            placeholder.setPlaceholder(true);
            placeholder.setDistrictTitle(getString(R.string.apptitan_empty_list_title));
            items.add(placeholder);
        }

        //if the first element is not a list header, insert one
        if (!items.get(0).isListHeader()) {
            Reminder listHeader = new Reminder();
            listHeader.setListHeader(true);
            items.add(0, listHeader);
        }
        ReminderAdapter adapter = new ReminderAdapter(items);
        recyclerView.setAdapter(adapter);

        // Ends whichever loading indication is active: the progress helper from a cold start or
        // the swipe spinner.
        ProgressHelper.dismiss();
        refreshLayout.setRefreshing(false);
    }

    private void fetchReminders() {
        // Cleared before this fetch starts, so only a result dropped during this fetch can trigger
        // the refetch in onResume.
        dropped = false;
        if(!NetworkUtils.isNetworkAvailable(app)) {
            Toast.makeText(app.getMainActivity(), app.getMainActivity().getResources().getString(R.string.network_unavailable_short), Toast.LENGTH_SHORT).show();
            // Offline, whatever list is held is redrawn. With nothing held, that becomes the
            // header plus the empty state, which then shows the offline text.
            refreshList();
            return;
        }
        GarbageMyRemindersRequest request  = new GarbageMyRemindersRequest(app, moduleId) {
            @Override
            public void onError(Responses.NetworkFailure networkFailure) {
                if (!app.getMainActivity().isPaused() && resumed) {
                    // The message is the general error text, two spaces, the reminder error text,
                    // one space, then the try-later text.
                    String error = app.getMainActivity().getResources().getString(R.string.general_error) + "  " +
                            app.getMainActivity().getResources().getString(R.string.garbage_reminder_error) + " " +
                            app.getMainActivity().getResources().getString(R.string.general_error_try_later)
                            ;
                    Toast.makeText(app.getMainActivity(), error, Toast.LENGTH_SHORT).show();
                    refreshList();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse) {
                // A server-side failure is handled like a network error: a toast, then a redraw of
                // the list already held.
                if (!app.getMainActivity().isPaused() && resumed) {
                    String error = app.getMainActivity().getResources().getString(R.string.general_error) + "  " +
                            app.getMainActivity().getResources().getString(R.string.garbage_reminder_error) + " " +
                            app.getMainActivity().getResources().getString(R.string.general_error_try_later)
                            ;
                    Toast.makeText(app.getMainActivity(), error, Toast.LENGTH_SHORT).show();
                    refreshList();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse) {
                if (!app.getMainActivity().isPaused() && resumed) {
                    JSONObject responseJson = successResponse.getJson();
                    try {
                        JSONArray districts = responseJson.getJSONArray("districts");

                        //cache api data
                        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
                        // The raw districts array is stored before parsing, so the next
                        // onCreateView can draw it at once.
                        cache.put(CACHE_KEY_REMINDER + "_" + moduleId, "json", districts.toString().getBytes());

                        processDistricts(districts);
                    } catch (JSONException e) {
                        // A reply without a "districts" array falls back to redrawing the list
                        // already held.
                        refreshList();
                        e.printStackTrace();
                    }
                } else {
                    dropped = true;
                }
            }
        };
        app.getConfig().getClient().send(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Makes up for a result lost while paused by fetching again, not by replaying the lost
        // result.
        if (dropped) {
            fetchReminders();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Spinners are cleared here because callbacks arriving while paused skip refreshList,
        // which would normally clear them.
        ProgressHelper.dismiss();
        refreshLayout.setRefreshing(false);
        resumed = false;
    }

}
