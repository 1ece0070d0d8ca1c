/*
 * Shows a module's contacts in a RecyclerView with pull-to-refresh and a search box that filters
 * the adapter. Arguments written by newInstance are parsed in onCreate. onCreateView wires the
 * views and builds a first list from the JSON file cache. onResume then applies the module's meta
 * settings and starts a JsonDownloader whose onArrayResult rebuilds the list or falls back to the
 * cache. Every build goes through buildItems, which turns the JSON array into ContactItem rows,
 * and then updateAdapter, which picks the list to show, adds placeholder rows and hands both lists
 * to a new ListAdapter.
 */
package de.galdebex.app.android.apptitan.app.modules.contact.detail;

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

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.AppTheme;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.contact.adapter.ListAdapter;
import de.galdebex.app.android.apptitan.app.modules.contact.model.ContactItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListFragment extends Fragment implements JsonDownloader.ResultListener {

    private RecyclerView recyclerView;
    /**
     * Every row built from the data, including the optional header and, for the list template,
     * category header rows; ListAdapter receives it alongside the visible list.
     */
    private ArrayList<ContactItem> allItems;
    /**
     * Points to either allItems or categoryItems rather than to a copy, so a row added to it in
     * updateAdapter also lands in that list.
     */
    private ArrayList<ContactItem> visibleItems;
    /**
     * One summary row per distinct category title, plus the header row if there is one; shown
     * instead of allItems under the category template.
     */
    private ArrayList<ContactItem> categoryItems;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TitanApp app;
    /**
     * Stays at list until applyMeta runs in onResume, so the cache build in onCreateView uses the
     * list rules; a meta object without a template key sets it to the empty string, which matches
     * neither list nor category.
     */
    private String template = "list";
    private JSONObject itemJson;
    private EditText searchEditText;
    private ApptitanIconView searchButton;
    /**
     * Zero makes buildItems create category headers and summary rows; any other value makes it
     * keep only items whose category title equals fragTitle, under the category template.
     */
    private int type;
    /**
     * Set once any download result arrives; from then on loadFromCache builds a list even when the
     * cache is empty.
     */
    private boolean dataLoaded;
    private AppTheme theme;
    private String uuid;
    private String parameter;
    private FrameLayout searchContainer;
    /**
     * Re-applied to each new adapter in updateAdapter; read back from the arguments in
     * onCreateView, where it is null if no search was stored.
     */
    private String filterString = "";
    private String fragTitle;
    private boolean categoryWasClicked = false;
    /**
     * Recomputed in buildItems from meta.header_image.src; updateAdapter uses it to tell whether
     * allItems holds any real contact.
     */
    private boolean hasHeader = true;

    public static ContactListFragment newInstance(String fragmentTitle, JSONObject itemJsonObject, int typeId, boolean wasClicked) {
        ContactListFragment fragment = new ContactListFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", fragmentTitle);
        args.putString("itemJsonObject", itemJsonObject.toString());
        args.putInt("type", typeId);
        // When true, updateAdapter shows all items even under the category template.
        args.putBoolean("categorywasclicked", wasClicked);

        // These keys must match the ones read back in onCreate. The JSON is stored as a string
        // and parsed again there.
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(LinearLayout view) {
        searchContainer = view.findViewById(R.id.contact_module_search_container);
        searchEditText = view.findViewById(R.id.contact_module_search_edittext);
        searchButton = view.findViewById(R.id.contact_module_search_button);

        setupSearch();
    }

    /**
     * Only the list template is sorted. Collections.sort is stable, so rows of equal weight keep
     * their order, such as a category header and the contacts that follow it, which share that
     * category's weight.
     */
    private void sortItems(ArrayList<ContactItem> items) {
        // sort by weight if template == "list"
        if (template.equals("list")) {
            Collections.sort(items, new WeightComparator());
        }
    }

    private class WeightComparator implements Comparator<ContactItem>
    {
        @Override
        public int compare(ContactItem first, ContactItem second)
        {
            // Ascending by category weight: an item of weight 1 comes before one of weight 5
            // because 1 - 5 is negative. Items without a category weigh 0.
            return first.getWeight() - second.getWeight();
        }
    }

    /**
     * Shows the refresh spinner and runs a JsonDownloader for this module's uuid with parameter as
     * its argument; the result comes back through onArrayResult. loadFromServer is true only for a
     * pull-to-refresh.
     */
    private void loadItems(boolean loadFromServer) {
        refreshLayout.setRefreshing(true);

        JsonDownloader downloader = new JsonDownloader(app, uuid, loadFromServer);
        downloader.listener = this;
        downloader.execute(parameter);
    }

    private void loadFromCache() {
        JsonFileCache cache = new JsonFileCache();

        JSONArray array = cache.readJsonArray(uuid);
        // A cache miss normally builds nothing and leaves the progress showing until the download
        // returns. Once a download has reported, a null array still goes through buildItems, so
        // updateAdapter stops the spinner and dismisses the progress.
        if (array != null || dataLoaded) {
            buildItems(array);
        }
    }

    private void updateAdapter() {
        if (allItems == null) {
            allItems = new ArrayList<>();
        }
        if (categoryItems == null) {
            categoryItems = new ArrayList<>();
        }


        // build adapter

        // check if categoryItems should be used or all items
        if(template != null && template.equals("category") && !categoryItems.isEmpty()) {
            visibleItems = categoryItems;
        } else {
            // sort items based on weight
            sortItems(allItems);
            visibleItems = allItems;
        }

        // if a category in the category view was clicked, set visibleItems to all Items
        if(categoryWasClicked) {
            visibleItems = allItems;
        }

        // if the list is empty add an empty item
        if (visibleItems.size() == 0) {
            visibleItems.add(new ContactItem(null, 0));
        }

        // if there are no contact items (only the header, if any), add an empty item
        if (allItems.size() == 0 || (hasHeader && allItems.size() == 1)) {
            allItems.add(new ContactItem(null, 0));
        }
        ListAdapter adapter = new ListAdapter(app, R.layout.item_module_contact_list, visibleItems, allItems, hasHeader, itemJson);
        recyclerView.setAdapter(adapter);

        // A new adapter starts unfiltered, so a search typed earlier is applied again here.
        if(filterString != null && !filterString.equals("")) {
            ((Filterable) recyclerView.getAdapter()).getFilter().filter(filterString);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        // Pairs with ProgressHelper.show in onCreateView; every build ends here.
        ProgressHelper.dismiss();
    }

    /**
     * Runs from bindViews inside onCreateView, after theme has been set there, so the bar color is
     * available.
     */
    private void setupSearch() {
        // setBackground exists only from API 16, so older devices use the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            searchContainer.setBackgroundDrawable(new ColorDrawable(theme.getBarColor()));
        } else {
            searchContainer.setBackground(new ColorDrawable(theme.getBarColor()));
        }

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if(!s.equals("")) {

                    // Storing the text in the fragment arguments lets onCreateView restore
                    // filterString when the view is recreated.
                    getArguments().putString("filter_string", s.toString());
                    filterString = s.toString();

                    ((Filterable) recyclerView.getAdapter()).getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        searchButton.setTextColor(app.getResources().getColor(R.color.white));
        searchEditText.setTextColor(app.getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(app.getResources().getColor(R.color.white));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear search filter
                ((Filterable) recyclerView.getAdapter()).getFilter().filter("");

                // Clear stored search filter string
                getArguments().putString("filter_string", "");

                searchEditText.setText("");

                recyclerView.getAdapter().notifyDataSetChanged();

            }
        });
    }


    /**
     * Rebuilds all three lists from scratch on each call, so a refresh replaces the rows instead
     * of appending. A null array gives a list holding only the header, if any.
     */
    private void buildItems(JSONArray array) {
        String currentCategoryTitle = "";

        allItems = new ArrayList<>();
        categoryItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        List<String> addedCategories = new ArrayList<>();

        JSONObject meta = itemJson.optJSONObject("meta");
        // add header item if header image is set
        if (meta != null && meta.optJSONObject("header_image") != null
                && !meta.optJSONObject("header_image").optString("src").isEmpty()) {
            hasHeader = true;
            allItems.add(new ContactItem(meta, 1));
            categoryItems.add(new ContactItem(meta, 1));
        } else {
            hasHeader = false;
        }

        // add contact items
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                ContactItem item = new ContactItem(object, 1);

                // type 0: add category header items and one summary item per category
                if (type == 0) {
                    // A category header is inserted whenever an item's category title differs from
                    // the last one that got a header, so the array must arrive grouped by
                    // category: titles A, A, B, A yield headers A, B, A. The contact itself is
                    // still added at the end of the loop.
                    if (template.equals("list") && object.optJSONObject("category") != null && !currentCategoryTitle.equals(object.optJSONObject("category").optString("title"))) {
                        // add category header item
                        ContactItem categoryItem = new ContactItem(object, 2);

                        allItems.add(categoryItem);

                        currentCategoryTitle = object.optJSONObject("category").optString("title");
                    } else {
                        // This branch also runs under the list template for items that continue
                        // the current category or have none; items with no category map to
                        // general_category and share one summary row.
                        String categoryTitle = item.getCategoryTitle();
                        // for every category add only one summary item
                        if (!addedCategories.contains(categoryTitle)) {
                            addedCategories.add(categoryTitle);
                            ContactItem summaryItem = new ContactItem(object, 0);
                            categoryItems.add(summaryItem);
                        }
                    }
                } else {
                    // only add items matching the current category
                    if(template.equals("category")) {
                        // fragTitle is the category this fragment was opened for; general_category
                        // matches items that have no category object.
                        if(!item.getCategoryTitle().equals(fragTitle)) {
                            continue;
                        }
                    }
                }

                // Reached by every item not skipped by the category check above.
                allItems.add(item);
            }
        }
        // update the list adapter
        updateAdapter();
    }

    private void applyMeta(JSONObject meta) {
        template = meta.optString("template");

        // disable_search defaults to false, so the search bar shows unless meta turns it off.
        if(!meta.optBoolean("disable_search", false)) {
            searchContainer.setVisibility(View.VISIBLE);
        } else {
            searchContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_module_contact, container, false);
        app = TitanApp.getInstance();

        recyclerView = view.findViewById(R.id.contact_module_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // add list dividers between the cards
        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        theme = app.getAppTheme();

        // Null on first display; updateAdapter checks for that before filtering.
        filterString = getArguments().getString("filter_string");

        bindViews(view);

        refreshLayout = view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadItems(true);
            }
        });

        // Shown before the cache build; dismissed at the end of updateAdapter.
        ProgressHelper.show(app.getMainActivity());

        // Load contact items from cache
        loadFromCache();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            String itemString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(itemString);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragTitle = getArguments().getString("fragTitle");
            type = getArguments().getInt("type");

            categoryWasClicked = getArguments().getBoolean("categorywasclicked");
        }

    }

    @Override
    public void onObjectResult(JSONObject object) {
        // only array results are handled
    }

    @Override
    public void onArrayResult(JSONArray array) {
        // Set before building, so the loadFromCache fallback below builds a list even from an
        // empty cache.
        dataLoaded = true;

        if (array != null) {
            // load items from download result
            buildItems(array);
        } else {
            // download failed: fall back to cache
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            // A failed download gives a null array; the cached array is used instead.
            loadFromCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = fragTitle;

        // general_category is the title used for items without a category; it is replaced by a
        // localized string before display.
        if (title.equals("general_category")) {
            title = getString(R.string.contact_general_categoty);
        }

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);

        try {
            // getJSONObject throws when meta is missing, so template keeps its current value and
            // the search bar keeps its current visibility.
            JSONObject meta = itemJson.getJSONObject("meta");
            if(meta != null) {
                applyMeta(meta);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs on every resume, so returning to this screen requests the data again with
        // loadFromServer false.
        loadItems(false);
    }
}
