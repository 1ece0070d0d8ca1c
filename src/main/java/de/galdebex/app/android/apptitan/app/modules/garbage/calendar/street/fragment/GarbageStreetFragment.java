/*
 * Shows a searchable, fast-scrollable list of streets for one garbage module. On view creation it
 * renders any street JSON cached for the module, shows a progress indicator, and requests the list
 * from the server. A successful response is written to the disk cache and handed to
 * StreetListLoader, which reports back through onStreetsLoaded. Results, errors and failures that
 * arrive while the fragment or main activity is paused are discarded and the dropped flag is set,
 * so onResume requests again. Each shown list gets a new GarbageStreetAdapter, and search text is
 * passed to that adapter's filter.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.calendar.street.fragment;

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
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.garbage.calendar.street.adapter.GarbageStreetAdapter;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.model.Street;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.request.StreetRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.task.StreetListLoader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.fastScroller.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageStreetFragment extends Fragment implements StreetListLoader.StreetListCallback
{
    /**
     * Combined with the module id to form a key, so each module's streets are stored separately.
     * The read in initViews and the write in onSuccess use the same key string.
     */
    private static String cacheKey = "garbage_streets";

    private TitanApp app;

    /**
     * True between onResume and onPause. Every asynchronous callback checks it before touching
     * views.
     */
    private boolean resumed;
    // A result that arrived while paused was dropped; onResume fetches again.
    private boolean dropped;
    private String moduleId;
    /**
     * Set by onStreetsLoaded and handed to the adapter, which keeps it by reference.
     */
    private List<Street> streets;

    private RelativeLayout rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FastScroller fastScroller;
    private SearchView searchView;
    private Menu menu;

    /**
     * The module id travels in the arguments bundle, which onCreate reads. The same bundle later
     * stores the scroll position under "last_position".
     */
    public static GarbageStreetFragment newInstance(String moduleId)
    {
        GarbageStreetFragment garbageStreetFragment = new GarbageStreetFragment();

        Bundle args = new Bundle();
        args.putString("module_id", moduleId);

        garbageStreetFragment.setArguments(args);

        return garbageStreetFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_garbage_street_list, container, false);

        // app must be set before initViews, which uses it for the progress indicator and the
        // network check.
        app = TitanApp.getInstance();

        // Needed so that onCreateOptionsMenu is called and the search action appears.
        setHasOptionsMenu(true);

        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            moduleId = getArguments().getString("module_id");
        }

        // Keeps the fragment instance, and with it fields such as moduleId and streets, across
        // configuration changes. onCreateView still runs again and rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.search, menu);

        this.menu = menu;

        MenuItem searchItem = this.menu.findItem(R.id.action_menu_search);

        searchView = (SearchView) searchItem.getActionView();

        if (searchView != null)
        {
            searchView.setQueryHint(getResources().getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submitting only collapses the search action, because filtering already
                    // happens on each text change. Returning false leaves the default submit
                    // handling in place.
                    GarbageStreetFragment.this.menu.findItem(R.id.action_menu_search).collapseActionView();

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // No adapter exists before the first list is shown, so typing before then does
                    // nothing.
                    if (recyclerView.getAdapter() != null)
                    {
                        ((GarbageStreetAdapter) recyclerView.getAdapter()).getFilter().filter(newText);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_menu_search)
        {
            // The search item is consumed here, so it is not passed on to super.onOptionsItemSelected.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        resumed = true;
        if (dropped)
        {
            // A refetch happens only when a result was discarded. fetchStreets clears the flag
            // before it starts.
            fetchStreets();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // store scroll position in bundle
        if (getArguments() != null && layoutManager != null)
        {
            // Saved into the arguments bundle so that restoreScrollPosition can scroll back once
            // the next list is shown.
            int position = layoutManager.findFirstVisibleItemPosition();

            getArguments().putInt("last_position", position);
        }

        // hide progress indicator
        ProgressHelper.dismiss();

        // After this, callbacks discard their results and set dropped, so views are not touched
        // while paused.
        resumed = false;
    }

    @Override
    public void onStreetsLoaded(List<Street> streets)
    {
        // Results that arrive while resumed is false or the main activity is inactive are dropped,
        // so no view is touched. The list then stays as it was until onResume fetches again.
        if (!app.getMainActivity().isPaused() && resumed)
        {
            this.streets = streets;
            showStreetList();
        }
        else
        {
            dropped = true;
        }
    }

    private void initViews()
    {
        fastScroller = rootView.findViewById(R.id.fragment_garbage_street_scroll_container);
        recyclerView = rootView.findViewById(R.id.fragment_garbage_street_list);

        fastScroller.setRecyclerView(recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Cached data is shown first so the list fills while the network request runs. A missing
        // or empty cache leaves only the progress indicator.
        JSONArray cachedStreets = new JsonFileCache().readJsonArray(cacheKey + "_" + moduleId);

        // check if there is some cache data and render it
        if (cachedStreets != null && cachedStreets.length() > 0)
        {
            loadStreets(cachedStreets);
        }

        // The indicator is dismissed by showStreetList or in onPause().
        ProgressHelper.show(app.getMainActivity());


        // The list is always requested, even when cached data exists, so that the cache is
        // refreshed.
        fetchStreets();
    }

    private void loadStreets(JSONArray jsonArray)
    {
        // Reset before loading starts. onStreetsLoaded replaces it again with the loader's result.
        streets = new ArrayList<Street>();

        StreetListLoader streetListLoader = new StreetListLoader(jsonArray, moduleId);

        // The loader reports through this listener field, so it must be set before execute.
        streetListLoader.listener = this;
        streetListLoader.execute("");
    }

    private void showStreetList()
    {
        // Null when nothing has been loaded yet, for example when fetchStreets runs offline with
        // no cache read.
        if (streets == null)
        {
            streets = new ArrayList<>();
        }

        // An empty result becomes one placeholder Street, which the adapter renders as the empty-state
        // row.
        if (streets.size() == 0)
        {
            Street emptyStreet = new Street();
            emptyStreet.setPlaceholder(true);
            emptyStreet.setTitle(getString(R.string.apptitan_empty_list_title));

            streets.add(emptyStreet);
        }

        // Each call makes a new adapter whose filter starts from this list. Any search text
        // already typed is not reapplied.
        GarbageStreetAdapter streetAdapter = new GarbageStreetAdapter(streets);
        recyclerView.setAdapter(streetAdapter);

        restoreScrollPosition();
        ProgressHelper.dismiss();
    }

    private void restoreScrollPosition()
    {
        Bundle bundle;
        bundle = getArguments();

        if (bundle != null)
        {
            int index = bundle.getInt("last_position", 0);

            // A saved position beyond the new list is ignored. For example, last_position 12 with
            // 5 streets gives 12 > 4, so there is no scroll. A missing key defaults to 0.
            if (index <= streets.size() - 1)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void fetchStreets()
    {
        // Cleared before every attempt, so that a later drop sets it again and onResume retries.
        dropped = false;
        if (!NetworkUtils.isNetworkAvailable(app))
        {
            Toast.makeText(
                app.getMainActivity(), app
                    .getMainActivity()
                    .getResources()
                    .getString(R.string.network_unavailable_short), Toast.LENGTH_SHORT
            ).show();

            // Offline, whatever streets already holds is shown, or the placeholder if nothing has
            // been loaded.
            showStreetList();

            return;
        }

        StreetRequest streetRequest = new StreetRequest(app, moduleId)
        {

            @Override
            public void onError(Responses.NetworkFailure error)
            {
                // Same pause check as in onStreetsLoaded: a failure while paused only marks the
                // result as dropped.
                if (!app.getMainActivity().isPaused() && resumed)
                {
                    String errorMessage =
                        app.getMainActivity().getResources().getString(R.string.general_error) + "  " +
                        app.getMainActivity().getResources().getString(R.string.garbage_street_error) +
                        " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);

                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                    showStreetList();
                }
                else
                {
                    dropped = true;
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse)
            {
                if (!app.getMainActivity().isPaused() && resumed)
                {
                    String errorMessage =
                        app.getMainActivity().getResources().getString(R.string.general_error) + "  " +
                        app.getMainActivity().getResources().getString(R.string.garbage_street_error) +
                        " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);

                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                    showStreetList();
                }
                else
                {
                    dropped = true;
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse)
            {
                if (!app.getMainActivity().isPaused() && resumed)
                {
                    JSONObject jsonData = successResponse.getJson();

                    try
                    {
                        // A response without a "streets" array throws JSONException and ends in
                        // showing the current list.
                        JSONArray jsonArray = jsonData.getJSONArray("streets");

                        // write street list to cache
                        DiskCache.getInstance(app.getConfig(), app).put(cacheKey + "_" + moduleId,
                            "json", jsonArray.toString().getBytes());

                        loadStreets(jsonArray);

                    } catch (JSONException e)
                    {
                        Log.e("TrashCalendarbyStreet", "Error: " + e);

                        showStreetList();
                    }
                }
                else
                {
                    dropped = true;
                }
            }
        };

        // Sent through the configured client. The outcome arrives through one of the three
        // callbacks above, each guarded by the same pause check.
        app.getConfig().getClient().send(streetRequest);
    }

}
