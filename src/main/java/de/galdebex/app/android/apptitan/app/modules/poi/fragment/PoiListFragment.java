/*
 * Shows a searchable list of points of interest, or of their categories, built from a JSON array,
 * with pull-to-refresh and a button that opens the same items on a map. onCreate parses the
 * arguments into itemJson, uuid, parameter, title and type. onCreateView binds the views, applies
 * the "meta" settings and shows any cached array at once. onResume then starts a download; as the
 * downloader's listener, the fragment gets the array in onArrayResult. Every load goes through
 * buildItems, which rebuilds the lists and hands them to setupAdapter. The search text is kept in
 * the arguments and filterText so that each rebuild reapplies it.
 */
package de.galdebex.app.android.apptitan.app.modules.poi.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.AppTheme;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.poi.PoiListAdapter;
import de.galdebex.app.android.apptitan.app.modules.scandata.ScanData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Point of interest list fragment. Displays a list of searchable POIs.
 */
public class PoiListFragment extends Fragment implements JsonDownloader.ResultListener {

    /**
     * Request code shared by requestPermissions in openMap and the check in
     * onRequestPermissionsResult; one request asks for both location and storage.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9;
    private String uuid;
    private String title;
    private String parameter;
    private int type;
    /**
     * Module configuration parsed from the arguments; uuid, parameter and "meta" are read from it.
     */
    private JSONObject itemJson;
    /**
     * Every POI row, plus the header row if there is one and, for the list template, one section
     * row (index 2) before the first item of each category.
     */
    private ArrayList<ScanData> items;
    /**
     * Always the same list object as items or categoryItems, not a copy, so the empty-list
     * placeholder added in setupAdapter lands in that list too.
     */
    private ArrayList<ScanData> visibleItems;
    private ArrayList<ScanData> categoryItems;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TitanApp titanApp;
    private FloatingActionButton mapButton;
    private boolean hasHeaderImage;
    private FrameLayout searchContainer;
    private EditText searchEditText;
    private ApptitanIconView searchButton;
    /**
     * onCreateView replaces this with the argument value, which is null until a search is typed,
     * so readers must check for null.
     */
    private String filterText = "";
    private String template;
    private AppTheme theme;
    /**
     * Set once a remote result has arrived; it lets loadCached rebuild even with no cache, so a
     * failed refresh still ends in an empty-state row.
     */
    private boolean dataLoaded;

    /**
     * Creates a new fragment with given parameters.
     *
     * @param fragTitle   fragtitle string
     * @param jsonObject  json objects
     * @param contentType type of content (0: categories, 1: points of interest)
     * @return new poilistfragment
     */
    public static PoiListFragment newInstance(String fragTitle, JSONObject jsonObject, int contentType) {
        // The JSON travels as text because a Bundle cannot hold a JSONObject; onCreate parses it
        // back.
        PoiListFragment f = new PoiListFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putString("itemJsonObject", jsonObject.toString());
        args.putInt("type", contentType);
        f.setArguments(args);
        return f;
    }

    private void bindSearchViews(LinearLayout view) {
        searchContainer = view.findViewById(R.id.poi_module_search_container);
        searchEditText = view.findViewById(R.id.poi_module_search_edittext);
        searchButton = view.findViewById(R.id.poi_module_search_button);
        // setup search
        setupSearch();
    }

    /**
     * bypassCache is true from pull-to-refresh and false from onResume; parameter is the single
     * argument passed to the download task.
     */
    private void fetchRemote(boolean bypassCache) {
        // show the refreshing icon while loading
        refreshLayout.setRefreshing(true);

        JsonDownloader downloader = new JsonDownloader(titanApp, uuid, bypassCache);
        downloader.listener = this;
        downloader.execute(parameter);
    }

    /**
     * Before any remote result, a missing cache builds nothing, so the empty placeholder does not
     * flash before the first download finishes.
     */
    private void loadCached() {
        JSONArray jsonArr = new JsonFileCache().readJsonArray(uuid);
        if (jsonArr != null || dataLoaded) {
            buildItems(jsonArr);
        }
    }

    private void setupAdapter() {

        // Category overview only for type 0 with the "category" template; categoryItems counts the
        // header row too, so a header alone makes it non-empty.
        if (template != null && template.equals("category") && !categoryItems.isEmpty() && type == 0) {
            visibleItems = categoryItems;
        } else {
            visibleItems = items;
        }

        // poi map button
        mapButton.setVisibility(View.VISIBLE);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        // Nothing to show: a placeholder row stands in, and search and map are hidden because they
        // would have no items.
        if (visibleItems.size() == 0) {
            searchContainer.setVisibility(View.GONE);
            visibleItems.add(new ScanData(null, 0));
            mapButton.setVisibility(View.GONE);
        }

        // set the adapter to the recyclerview
        PoiListAdapter adapter = new PoiListAdapter(titanApp, R.layout.item_module_poi_list, visibleItems, items, hasHeaderImage,
                itemJson);
        recyclerView.setAdapter(adapter);

        // Reapplies the stored search so a refresh or recreated view keeps the filtered list.
        if (filterText != null && !filterText.equals("")) {
            ((Filterable) recyclerView.getAdapter()).getFilter().filter(filterText);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        ProgressHelper.dismiss();
    }

    /**
     * On API 23+ without fine location, both permissions are requested and the map opens from
     * onRequestPermissionsResult instead; below that level, or once granted, the map opens at
     * once. Only location is checked here.
     */
    private void openMap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due for either permission, a toast says that it is missing before
            // both are asked for again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(PoiMapFragment.newInstance(title, items), FragmentAction.REPLACE_WITH_BACKSTACK);
    }

    /**
     * Colours the search bar with the theme bar colour; setBackground exists only from Jelly Bean
     * on, hence the deprecated call for older versions.
     */
    private void setupSearch() {
        // change the color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            searchContainer.setBackgroundDrawable(new ColorDrawable(theme.getBarColor()));
        } else {
            searchContainer.setBackground(new ColorDrawable(theme.getBarColor()));
        }
        // bind text listener
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.equals("")) {
                    // The text is stored in the arguments bundle, which onCreateView reads back
                    // into filterText when the view is recreated, and in filterText for a rebuild.
                    getArguments().putString("filter_string", s.toString());
                    filterText = s.toString();
                    ((Filterable) recyclerView.getAdapter()).getFilter().filter(s);
                }
            }
        });
        searchButton.setTextColor(titanApp.getResources().getColor(R.color.white));
        searchEditText.setTextColor(titanApp.getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(titanApp.getResources().getColor(R.color.white));

        // Clearing filters with "" and resets the stored text; setText("") then also fires
        // afterTextChanged.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Filterable) recyclerView.getAdapter()).getFilter().filter("");
                getArguments().putString("filter_string", "");
                searchEditText.setText("");
            }
        });
    }

    /**
     * Builds all three lists anew on every call, so loading the cache and then the download does
     * not duplicate rows.
     */
    private void buildItems(JSONArray itemsArr) {

        items = new ArrayList<>();
        categoryItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        ArrayList<String> categories = new ArrayList<>();

        hasHeaderImage = false;
        JSONObject meta = itemJson.optJSONObject("meta");
        // A header needs meta.header_image with a "src"; two separate ScanData objects of the meta
        // go to the two lists.
        if (meta != null && meta.optJSONObject("header_image") != null && meta.optJSONObject
                ("header_image").optString("src", null) != null) {
            hasHeaderImage = true;
            ScanData headerImageItem = new ScanData(meta, 1);
            items.add(headerImageItem);
            categoryItems.add(new ScanData(meta, 1));
        }

        if (itemsArr != null) {
            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject obj = itemsArr.optJSONObject(i);
                ScanData item = new ScanData(obj, 1);
                // Type 0 groups by category in first-seen order, without sorting. Example with the
                // list template: A(X), B(Y), C(X) gives items [X row, A, Y row, B, C] and
                // categoryItems [X, Y].
                if (type == 0) {
                    // get the category of the item
                    String catTitle = item.getCategoryTitle();
                    if (!categories.contains(catTitle)) {
                        categories.add(catTitle);
                        // add category entry to main items array
                        ScanData catItem = new ScanData(obj, 0);
                        // template is null only when meta was missing; optString yields "" for a
                        // missing key, which adds no section rows.
                        if (template == null || template.equals("list")) {
                            items.add(new ScanData(obj, 2));
                        }
                        categoryItems.add(catItem);

                    }
                } else if (template != null && template.equals("category") && !item.getCategoryTitle().equals(title)) {
                    continue;
                }
                items.add(item);
            }
        }
        setupAdapter();
    }

    /**
     * Applies the atomic meta data to the fragment ui.
     *
     * @param meta meta
     */
    private void applyMeta(JSONObject meta) {
        // optString returns "" when "template" is absent.
        template = meta.optString("template");
        // Search is shown unless meta sets disable_search to true.
        if (!meta.optBoolean("disable_search", false)) {
            searchContainer.setVisibility(View.VISIBLE);
        } else {
            searchContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_module_poi_list, container, false);

        titanApp = TitanApp.getInstance();
        recyclerView = view.findViewById(R.id.poi_module_list_view);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // divider decoration
        RecyclerView.ItemDecoration itemDecoration = new ListDividerDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // poi map button
        mapButton = view.findViewById(R.id.poi_module_map_button);
        // The map button uses the theme highlight colour and follows the list's scrolling.
        int color = titanApp.getAppTheme().getHighlightColor();
        mapButton.setColorNormal(color);
        mapButton.attachToRecyclerView(recyclerView);

        theme = titanApp.getAppTheme();

        // set the filter string
        filterText = getArguments().getString("filter_string");
        bindSearchViews(view);

        // meta data
        try {
            // getJSONObject throws when "meta" is absent; the catch then leaves template null and
            // the search bar as the layout defines it.
            JSONObject metaJSON = itemJson.getJSONObject("meta");
            if (metaJSON != null) {
                applyMeta(metaJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        refreshLayout = view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //fetch new data from server
                fetchRemote(true);
            }
        });

        ProgressHelper.dismiss();

        // show cached if existing
        loadCached();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // Both grants are needed, in the order they were requested: location first, then
                // storage.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showFragment(PoiMapFragment.newInstance(title, items), FragmentAction
                            .REPLACE_WITH_BACKSTACK);
                } else {
                    // Any denial only shows a toast; the list stays open.
                    Toast.makeText(TitanApp.getInstance().getMainActivity(), TitanApp.getInstance().getString(R.string
                            .apptitan_no_permission), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String jsonObjectString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(jsonObjectString);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            title = getArguments().getString("fragTitle");
            type = getArguments().getInt("type");
        }
    }

    /**
     * The list uses only array results.
     */
    @Override
    public void onObjectResult(JSONObject obj) {

    }

    @Override
    public void onArrayResult(JSONArray arr) {
        // Set before either branch, so a failed download followed by a missing cache still builds
        // the empty-state row.
        dataLoaded = true;
        if (arr != null) {
            buildItems(arr);
        } else {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            loadCached();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String displayTitle = title;
        // This one title key is replaced by a fixed display string; all others show as given.
        if (title.equals("general_category")) {
            displayTitle = "Allgemein";
        }
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(displayTitle);
        // Runs on every resume, so returning from the map or a detail page reloads, with the cache
        // allowed.
        fetchRemote(false);

    }
}
