/*
 * Shows a pull-to-refresh list of PDF entries for one module, described by a JSON object passed in
 * as a fragment argument. onCreate reads that JSON for the uuid and parameter. onCreateView builds
 * the RecyclerView, shows a progress dialog and tries the file cache for that uuid. onResume sets
 * the toolbar title and starts a download, whose result arrives in onArrayResult and either
 * rebuilds the list or falls back to the cache. buildList and updateList are the shared path that
 * turns an array into PdfItem rows and a fresh adapter.
 */
package de.galdebex.app.android.apptitan.app.modules.pdf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.pdf.adapter.PdfListAdapter;
import de.galdebex.app.android.apptitan.app.modules.pdf.model.PdfItem;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfListFragment extends Fragment implements JsonDownloader.ResultListener {

    private RecyclerView listView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * uuid keys both the file cache and the downloader, parameter is what the downloader is
     * executed with, and title goes to the toolbar in onResume.
     */
    private String uuid, parameter, title;
    private TitanApp app;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt from scratch by every buildList call; when a header exists it sits at index 0.
     */
    private List<PdfItem> items;
    private JSONObject itemJson;
    private boolean hasHeader, sharingEnabled;
    /**
     * Set by the first download result of any kind, so a later cache miss still builds a list
     * instead of leaving the progress up.
     */
    private boolean remoteLoaded;

    /**
     * Arguments travel as the JSON's string form and are parsed back in onCreate, so the keys
     * "fragTitle" and "itemJsonObject" must match there. json must not be null.
     */
    public static PdfListFragment newInstance(String fragTitle, JSONObject json) {
        PdfListFragment fragment = new PdfListFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putString("itemJsonObject", json.toString());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The spinner is turned off again by updateList or by the null-result path of onArrayResult.
     * Pull-to-refresh passes force true and onResume() passes false.
     */
    private void fetchData(boolean force) {
        refreshLayout.setRefreshing(true);
        JsonDownloader jsonDownloader = new JsonDownloader(app, uuid, force);
        jsonDownloader.listener = this;
        jsonDownloader.execute(parameter);
    }

    private void updateList() {
        //add empty list item
        if(items.size() == 0) {
            items.add(new PdfItem(null, sharingEnabled));
        }
        //post load list items to the adapter
        PdfListAdapter adapter = new PdfListAdapter(app, R.layout.item_module_pdf_list, items, hasHeader);
        listView.setAdapter(adapter);

        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        ProgressHelper.dismiss();

    }

    private void loadCachedData() {
        JsonFileCache cache = new JsonFileCache();
        JSONArray array = cache.readJsonArray(uuid);
        // On a cache miss before any download has answered, nothing is built and the progress
        // stays up until onArrayResult.
        if(array == null && !remoteLoaded) return;

        buildList(array);
    }

    private void buildList(JSONArray array) {
        // The list and both flags are reset on each build and derived again from the meta section
        // of itemJson.
        items = new ArrayList<>();
        hasHeader = false;
        sharingEnabled = false;
        JSONObject meta = itemJson.optJSONObject("meta");
        if(meta != null) {
            if(meta.optBoolean("sharing")) {
                sharingEnabled = true;
            }

            if(meta.optJSONObject("header_image") != null) {
                // A header row is added only when meta.header_image has a src key; it wraps the
                // meta object itself and always comes before the array entries.
                if(meta.optJSONObject("header_image").optString("src", null) != null) {
                    items.add(new PdfItem(meta, sharingEnabled));
                    hasHeader = true;
                }
            }
        }

        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject returns null for a non-object entry, and that null still becomes a
                // row.
                JSONObject jsonObject = array.optJSONObject(i);
                items.add(new PdfItem(jsonObject, sharingEnabled));
            }
        }

        updateList();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)inflater.inflate(
                R.layout.fragment_module_pdf, container, false);

        listView = layout.findViewById(R.id.pdf_module_list_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        listView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity());
        listView.addItemDecoration(itemDecoration);

        app = TitanApp.getInstance();

        refreshLayout = layout.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData(true);
            }
        });

        //show progress while it is loading
        ProgressHelper.show(app.getMainActivity());

        // Runs before any download, so cached rows can appear at once; with no cache yet,
        // remoteLoaded is still false and nothing is built here.
        loadCachedData();


        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            String jsonString = getArguments().getString("itemJsonObject");
            try {
                // If the argument cannot be parsed, itemJson, uuid and parameter stay null.
                itemJson = new JSONObject(jsonString);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            title = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray array) {
        remoteLoaded = true;
        // A null array means the download gave no usable result: the spinner stops here and the
        // cache is tried, and since remoteLoaded is now true even a cache miss builds a list with
        // at least a header or a placeholder row.
        if(array == null) {
            if(refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }

            loadCachedData();
            return;
        }

        buildList(array);
    }

    @Override
    public void onObjectResult(JSONObject json) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // set title of toolbar
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);

        // Runs on every resume without forcing, so coming back to the fragment also refreshes the
        // list.
        fetchData(false);
    }
}
