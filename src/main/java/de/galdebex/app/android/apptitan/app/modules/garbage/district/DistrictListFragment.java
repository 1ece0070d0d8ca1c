/*
 * Shows a searchable list of waste-collection districts for one module. When the view is created,
 * any cached districts for the module are parsed and shown first, or a progress dialog appears if
 * there are none. A network fetch then always follows. A successful response is written back to
 * the cache and parsed off the main thread by DistrictListTask, which reports through onLoaded. A
 * result that arrives while the screen is paused is dropped and flagged, so onResume fetches
 * again. The first visible row is saved into the arguments bundle on pause and scrolled back to
 * after each redraw.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.district;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.garbage.ui.adapter.DistrictAdapter;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.District;
import de.galdebex.app.android.apptitan.app.modules.garbage.request.DistrictsRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.task.DistrictListTask;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListFragment extends Fragment implements DistrictListTask.DistrictCallback {

    /**
     * The module id is appended to this prefix, so module "42" is stored under
     * "garbage_districts_42" and each module keeps its own cached list.
     */
    private static String CACHE_KEY = "garbage_districts";

    private LinearLayout rootView;
    private SearchView searchView;
    private Menu menu;
    private TitanApp app;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private String moduleId;
    private boolean visible;
    // A result that arrived while paused was dropped; onResume fetches again.
    private boolean dropped;
    /**
     * Handed straight to each new adapter. It is null until the first load, and showDistricts
     * turns null into an empty list before use.
     */
    private List<District> districts;

    public static DistrictListFragment newInstance(String moduleId) {
        DistrictListFragment fragment = new DistrictListFragment();
        Bundle args = new Bundle();
        // The module id travels in the arguments bundle, and onCreate reads it back under the
        // same key.
        args.putString("module_id", moduleId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_garbage_district_list, container, false);
        // app must be set before setupViews, which uses it for the progress dialog and, through
        // fetchDistricts, for the network check and the client.
        app = TitanApp.getInstance();
        // Without this onCreateOptionsMenu never runs, searchView stays null, and showDistricts
        // skips wiring up search.
        setHasOptionsMenu(true);

        setupViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            this.moduleId = getArguments().getString("module_id");
        }

        // The retained instance keeps moduleId, districts and the flags across configuration
        // changes, while onCreateView still rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        this.menu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_menu_search);
        // Only captured here; its query listener is attached in showDistricts once an adapter
        // exists to filter.
        searchView = (SearchView) searchItem.getActionView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_search:
                // The click is consumed with no further action; typing is handled by the listener
                // set in showDistricts.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // visible gates onLoaded and every request callback. It is set true here and false in onPause().
        visible = true;
        // A result was thrown away while paused, so the request is sent again now that results can
        // be shown.
        if(dropped) {
            fetchDistricts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // store scroll position to restore it later
        if(getArguments() != null) {
            if(layoutManager != null) {
                // Stored in the arguments bundle because that bundle outlives this view, and
                // restoreScrollPosition reads it back after the next redraw.
                int lastPosition = layoutManager.findFirstVisibleItemPosition();
                getArguments().putInt("last_position", lastPosition);
            }
        }

        // Closes the dialog so it does not stay up over a paused screen.
        ProgressHelper.dismiss();
        visible = false;

    }

    @Override
    public void onLoaded(List<District> districts) {
        // Results are ignored while the activity is paused or the fragment is not visible;
        // districts then keeps its previous content until onResume fetches again.
        if(!app.getMainActivity().isPaused() && visible) {
            this.districts = districts;
            showDistricts();
        } else {
            dropped = true;
        }
    }

    private void loadDistricts(JSONArray jDistricts) {
        districts = new ArrayList<>();

        // The task gets the raw array and the module id. It reports through onLoaded, so the
        // callback has to be set before execute.
        DistrictListTask districtTask = new DistrictListTask(jDistricts, this.moduleId);
        districtTask.callback = this;
        districtTask.execute("");
    }

    private void setupViews() {
        recyclerView = rootView.findViewById(R.id.fragment_garbage_district_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // load cached districts
        JsonFileCache cache = new JsonFileCache();
        // Read back under the same module-specific key that onSuccess writes.
        JSONArray garbageDistricts = cache.readJsonArray(CACHE_KEY + "_" + moduleId);

        // A non-empty cache is shown right away and the progress dialog is kept only for the
        // no-cache case. Either way fetchDistricts runs next and replaces the data when the server
        // answers.
        if(garbageDistricts != null && garbageDistricts.length() > 0) {
            loadDistricts(garbageDistricts);
        } else {
            ProgressHelper.show(app.getMainActivity());
        }

        fetchDistricts();
    }

    private void showDistricts() {

        // Reached without any load, for example when offline with nothing cached.
        if(districts == null) {
            districts = new ArrayList<>();
        }

        // no data to display, show a clean ui
        if(districts.size() == 0) {

            // show message
            District district = new District();
            // The placeholder flag makes DistrictAdapter use the empty-state layout. That row
            // shows this title, or the offline message when there is no network.
            district.setPlaceholder(true);
            district.setName(getString(R.string.apptitan_empty_list_title));

            districts.add(district);
        }

        // A fresh adapter is built on every call. The search listener below is re-attached so it
        // filters this adapter and not an older one.
        DistrictAdapter adapter = new DistrictAdapter(districts);
        recyclerView.setAdapter(adapter);

        if(searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Collapses the search field on submit. Returning false leaves the
                    // SearchView's own handling in place.
                    menu.findItem(R.id.action_menu_search).collapseActionView();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change refilters the adapter's list. Filter does the work off the main
                    // thread and publishes the result back on it.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });
        }

        // Done after the new adapter is set, so the saved position is checked against the list now
        // shown.
        restoreScrollPosition();
        ProgressHelper.dismiss();
    }

    private void restoreScrollPosition() {
        // restore last scroll position if it is still inside the list
        Bundle args = getArguments();
        if(args != null) {
            int position = args.getInt("last_position", 0);

            // With 10 districts, a saved position of 12 fails 12 <= 9 and no scroll happens. A
            // one-row placeholder list only accepts position 0.
            if(position <= districts.size() - 1) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void fetchDistricts() {
        // Cleared before each attempt. Any callback that lands while paused sets it again.
        dropped = false;

        // Offline, no request is sent. The toast appears and whatever districts holds is shown:
        // the cached list, or the placeholder if empty.
        if(!NetworkUtils.isNetworkAvailable(app)) {
            String msg = app.getMainActivity().getResources().getString(R.string.network_unavailable_short);
            Toast.makeText(app.getMainActivity(), msg, Toast.LENGTH_SHORT).show();

            showDistricts();

            return;
        }

        // Each callback repeats onLoaded's check, so nothing touches the views while paused and a
        // missed result is recorded as dropped.
        DistrictsRequest request = new DistrictsRequest(app, moduleId) {
            @Override
            public void onError(Responses.NetworkFailure networkFailure) {
                if(!app.getMainActivity().isPaused() && visible) {
                    // The toast text is three resource strings joined by spaces.
                    String msg = app.getMainActivity().getResources().getString(R.string.general_error) + "  "+
                    app.getMainActivity().getResources().getString(R.string.garbage_district_error) +  " "+
                    app.getMainActivity().getResources().getString(R.string.general_error_try_later);

                    Toast.makeText(app.getMainActivity(), msg, Toast.LENGTH_SHORT).show();

                    // show
                    showDistricts();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse) {
                if(!app.getMainActivity().isPaused() && visible) {
                    String msg = app.getMainActivity().getResources().getString(R.string.general_error) + "  "+
                    app.getMainActivity().getResources().getString(R.string.garbage_district_error) +  " "+
                    app.getMainActivity().getResources().getString(R.string.general_error_try_later);

                    Toast.makeText(app.getMainActivity(), msg, Toast.LENGTH_SHORT).show();

                    // show
                    showDistricts();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse) {
                if(!app.getMainActivity().isPaused() && visible) {
                    JSONObject jsonObject = successResponse.getJson();

                    try {
                        // A response without a "districts" array throws here, and the list already
                        // held is redrawn.
                        JSONArray garbageDistricts = jsonObject.getJSONArray("districts");

                        // store json response to cache
                        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
                        // The raw array is saved so the next setupViews can show it before the
                        // network answers.
                        cache.put(CACHE_KEY + "_" + moduleId, "json", garbageDistricts.toString().getBytes());

                        // Parsing continues in the task, and onLoaded checks visibility again when
                        // it finishes.
                        loadDistricts(garbageDistricts);
                    } catch (JSONException e) {
                        Log.e("TrashCalendarbyStreet", "Error: " + e);
                        showDistricts();
                    }
                } else {
                    dropped = true;
                }
            }
        };

        // Sent through the app configuration's client; the outcome arrives in one of the three
        // callbacks above.
        app.getConfig().getClient().send(request);
    }
}
