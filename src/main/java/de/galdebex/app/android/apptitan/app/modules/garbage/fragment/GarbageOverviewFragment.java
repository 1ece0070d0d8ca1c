/*
 * Shows the garbage collection schedule for one module, identified by the "uuid" in the item JSON
 * passed through the arguments. The view is built around a list that starts with a single header
 * row (id 0). The list is filled in this order: a NextCollectionDatesRequest fetches the data, its
 * success stores the variants, and a ParseSchedulesTask turns the collection dates into schedule
 * rows (id 1) that onParsed appends through the adapter. Request and parse callbacks check the
 * resumed flag and whether the main activity is paused. A result that arrives while the screen is
 * inactive only sets dropped, and onResume then rebuilds the list and fetches again.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.adapter.GarbageAdapter;
import de.galdebex.app.android.apptitan.app.modules.garbage.task.ParseSchedulesTask;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.DistrictInfo;
import de.galdebex.app.android.apptitan.app.modules.garbage.api.NextCollectionDatesRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.modules.garbage.storage.GarbageVariantStore;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageOverviewFragment extends Fragment implements ParseSchedulesTask.ParseCallback {

    private LinearLayout rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private JSONObject itemJson;
    private String uuid;
    private String parameter;
    private String fragTitle;

    private List<DistrictInfo> schedules;

    private GarbageAdapter adapter;

    private boolean resumed;

    // A result that arrived while paused was dropped; onResume requests the schedules again.
    private boolean dropped;

    private TitanApp app;


    /**
     * The item JSON travels as a string because a Bundle cannot hold a JSONObject; onCreate parses
     * it back.
     */
    public static GarbageOverviewFragment newInstance(String title, JSONObject object)
    {

        Bundle arguments = new Bundle();
        arguments.putString("fragTitle", title);
        arguments.putString("itemJsonObject", object.toString());

        GarbageOverviewFragment fragment = new GarbageOverviewFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public GarbageOverviewFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_garbage_overview, container, false);

        app = TitanApp.getInstance();

        // The progress indicator stays up until setupAdapter or onPause dismisses it.
        ProgressHelper.show(app.getMainActivity());

        initRecyclerView();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {

            String strItem = getArguments().getString("itemJsonObject");

            try
            {

                // If parsing fails, itemJson, uuid and parameter stay null and the request below
                // is made with a null uuid.
                itemJson = new JSONObject(strItem);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            fragTitle = getArguments().getString("fragTitle");
        }

        // A retained instance keeps its fields across configuration changes. onCreateView still
        // runs again, which rebuilds the list and repeats the request.
        setRetainInstance(true);
    }

    private void parseCollectionDates(JSONArray collectionDates)
    {
        // The callback is set before execute so the parsed result can reach onParsed.
        ParseSchedulesTask task = new ParseSchedulesTask(collectionDates, uuid);
        task.callback = this;
        task.execute(new String[]{""});
    }

    @Override
    public void onParsed(List<ScheduleItem> schedules)
    {
        // Skip UI updates while the activity is inactive or the fragment is not resumed
        if (app.getMainActivity().isPaused() || !resumed)
        {
            dropped = true;
            return;
        }

        // An empty result hides the overview container and loading bar, leaving only the header
        // row.
        if (schedules.size() == 0)
        {
            adapter.setHeaderVisible(false);
            adapter.hideLoadingBar();
        }

        // Id 1 makes getItemViewType pick the next-clearance layout unless the schedule is flagged
        // as a header. Each addItem call also refreshes the whole list.
        for (ScheduleItem schedule : schedules)
        {
            DistrictInfo d = new DistrictInfo();
            d.setId(1);
            d.setSchedule(schedule);
            adapter.addItem(d);
        }
    }

    private void setupAdapter()
    {
        // The adapter shares the schedules list, so rows it appends land in this field. With
        // collapsible false, binding alone does not hide the loading bar.
        adapter = new GarbageAdapter(schedules, false);
        recyclerView.setAdapter(adapter);
        restoreScrollPosition();
        ProgressHelper.dismiss();
    }

    /**
     * Each call starts a fresh list holding only the header row, discarding earlier schedules, and
     * clears dropped before fetching.
     */
    private void createDefaultSchedule() {
        dropped = false;
        schedules = new ArrayList<DistrictInfo>();
        DistrictInfo header = new DistrictInfo();
        header.setTitle(uuid);
        header.setId(0);
        schedules.add(header);

        requestSchedules();
    }

    private void requestSchedules() {

        // Without a network the adapter shows just the header row. Binding its overview holder
        // then hides the container and loading bar, because the adapter also sees no network.
        if (!NetworkUtils.isNetworkAvailable(app)) {
            Toast.makeText(app.getMainActivity(), app.getMainActivity().getResources().getString(R.string.network_unavailable_short), Toast.LENGTH_SHORT).show();
            setupAdapter();
            return;
        }

        NextCollectionDatesRequest request = new NextCollectionDatesRequest(app, uuid) {

            @Override
            public void onError(Responses.NetworkFailure failure) {

                if (app.getMainActivity().isPaused() || !resumed) {
                    dropped = true;
                    return;
                }

                String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error) + "  " + app.getMainActivity().getResources().getString(R.string.garbage_schedules_error) + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                // On error or failure only the header row is shown; no schedules are added.
                setupAdapter();
            }

            @Override
            public void onFail(Responses.FailureResponse failure) {
                if (app.getMainActivity().isPaused() || !resumed) {
                    dropped = true;
                    return;
                }

                String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error) + "  " + app.getMainActivity().getResources().getString(R.string.garbage_schedules_error) + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);

                Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                setupAdapter();
            }

            @Override
            public void onSuccess(Responses.SuccessResponse success) {
                if (app.getMainActivity().isPaused() || !resumed) {
                    dropped = true;
                    return;
                }

                // Runs before parsing so the adapter exists when onParsed adds rows.
                setupAdapter();

                JSONObject json = success.getJson();

                try {
                    // getJSONArray throws if either key is missing. In that case nothing is stored
                    // or parsed, but the adapter with the header row is already in place.
                    JSONArray collectionDates = json.getJSONArray("collectionDates");
                    JSONArray variants = json.getJSONArray("variants");

                    GarbageVariantStore varStore = new GarbageVariantStore();
                    // Variants are stored under the module uuid before the dates are parsed.
                    varStore.saveVariants(uuid, variants);

                    parseCollectionDates(collectionDates);
                } catch (JSONException e) {
                   e.printStackTrace();
                }
            }
        };

        // The callbacks above run later, so the resumed and paused checks are made at the moment
        // the response arrives.
        app.getConfig().getClient().send(request);
    }

    /**
     * Scrolls only when the saved "last_position" (default 0) is within the list. With only the
     * header row, size-1 is 0, so position 0 is applied and a saved position such as 3 is ignored.
     */
    private void restoreScrollPosition() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            int pos = bundle.getInt("last_position", 0);
            if (pos <= schedules.size()-1) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.fragment_garbage_overview_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        createDefaultSchedule();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // resumed is set before the refetch so that its callbacks pass the guard.
        resumed = true;
        if (dropped)
        {
            createDefaultSchedule();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing resumed makes any result that arrives while paused mark itself dropped instead
        // of updating views.
        resumed = false;

        ProgressHelper.dismiss();

    }
}
