package de.galdebex.app.android.apptitan.app.modules.faq.view;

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
import de.galdebex.app.android.apptitan.app.modules.faq.FaqAdapter;
import de.galdebex.app.android.apptitan.app.modules.news.item.NewsItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ListDividerDecoration;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recycler list showing FAQ items, optionally filtered by category.
 */
public class FaqListFragment extends Fragment implements JsonDownloader.ResultListener {

    private TitanApp app;
    private AppTheme theme;
    private JSONObject itemJson;
    private String uuid;
    private String parameter;
    private String title;
    private int type;
    private String mode = "list";
    private boolean hasHeaderImage;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    //listing every element, not divided into categories
    private ArrayList<NewsItem> allItems;

    //only the categories the items belong to
    private ArrayList<NewsItem> categoryItems;

    //holds newsItems, which will be displayed in recyclerView.
    //this can be the categoryItems- or the allItems-list
    private ArrayList<NewsItem> visibleItems;

    //search fields
    private FrameLayout searchContainer;
    private EditText searchEditText;
    private ApptitanIconView searchButton;
    private String filterString = "";

    private boolean dataLoaded;

    /**
     * Instantiates a new FaqListFragment.
     *
     * @param fragTitle the action bar title to use for this fragment
     * @param itemJsonObj the json data
     * @param type the fragment type to display
     * @return The initialized instance of this class
     */
    public static FaqListFragment newInstance(String fragTitle, JSONObject itemJsonObj, int type) {
        FaqListFragment fragment = new FaqListFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putString("itemJsonObject", itemJsonObj.toString());
        args.putInt("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    private void bindSearchViews(LinearLayout rootLayout) {
        searchContainer = rootLayout.findViewById(R.id.faq_module_search_container);
        searchEditText = rootLayout.findViewById(R.id.faq_module_search_edittext);
        searchButton = rootLayout.findViewById(R.id.faq_module_search_button);
    }

    /**
     * Called from onCreateView, applyMetaData and showAdapter, so the last call decides whether
     * search is shown. The colours and the clear handler are set either way.
     */
    private void setSearchVisible(boolean visible) {
        if (visible) {
            searchContainer.setVisibility(View.VISIBLE);
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                searchContainer.setBackgroundDrawable(new ColorDrawable(theme.getHighlightColor()));
            else
                searchContainer.setBackground(new ColorDrawable(theme.getHighlightColor()));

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
                        //save the filter string to arguments, so we can restore the search query later on, when returning to the listview on back navigation
                        getArguments().putString("filter_string", s.toString());
                        filterString = s.toString();

                        // Before the first list arrives there is no adapter yet. showAdapter then
                        // applies the saved query.
                        Filterable adapter = ((Filterable) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.getFilter().filter(s);
                    }
                }
            });

        } else {
            searchContainer.setVisibility(View.GONE);
        }

        searchButton.setTextColor(app.getResources().getColor(R.color.white));
        searchEditText.setTextColor(app.getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(app.getResources().getColor(R.color.white));

        // Clears the adapter filter, then the saved query, then the text field. A later
        // showAdapter then finds no query to reapply.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //reset filter
                Filterable adapter = ((Filterable) recyclerView.getAdapter());
                if (adapter != null)
                    adapter.getFilter().filter("");

                //remove filter from arguments, so it wont be searched when returning to parent
                getArguments().putString("filter_string", "");

                //reset the search field
                searchEditText.setText("");
            }
        });
    }

    //sets the adapter to the recyclerview, using the visibleItems list
    private void showAdapter() {
        // Category mode is used only when at least one category was collected. Otherwise the flat
        // list is shown.
        if (mode != null && mode.equals("category") && !categoryItems.isEmpty()) {
            visibleItems = categoryItems;
        } else {
            visibleItems = allItems;
        }

        // An empty list gets one placeholder item built from null JSON, so the adapter always has
        // a row to render.
        if (visibleItems.size() == 0) {
            NewsItem emptyItem = new NewsItem(null, 0);
            visibleItems.add(emptyItem);
        }

        FaqAdapter adapter = new FaqAdapter(app, R.layout.item_module_faq_list, visibleItems, allItems, hasHeaderImage, itemJson);
        recyclerView.setAdapter(adapter);

        // Reapplies a query saved in the arguments, for example after navigating back from the
        // detail view.
        if (filterString != null && !filterString.equals("")) {
            Filterable filterable = (Filterable) recyclerView.getAdapter();
            filterable.getFilter().filter(filterString);
        }

        // Zero or one real row leaves the size at one because of the placeholder. With nothing to
        // search, the panel is hidden.
        if (visibleItems.size() < 2) {
            setSearchVisible(false);
        }

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    //load the items and put them into the adapter
    private void loadItems() {
        // The cache is keyed by the module uuid.
        JSONArray itemArray = new JsonFileCache().readJsonArray(uuid);

        // Before any network result, a cache miss leaves the list untouched and the spinner
        // running. After onArrayResult has run, a miss builds empty lists and shows the
        // placeholder row.
        if (itemArray == null) {
            if (!dataLoaded) {
                return;
            }
        }
        buildItems(itemArray);
    }

    //creates sorted list of categories and allItems (a sectioned list keeps its order) out of the JSONArray passed in
    private void buildItems(JSONArray itemArray) {
        // All three lists are replaced, never appended to, so each call fully rebuilds what is
        // shown.
        allItems = new ArrayList<NewsItem>();
        categoryItems = new ArrayList<NewsItem>();
        visibleItems = new ArrayList<NewsItem>();

        // Holds category titles already added, so each category appears once in categoryItems even
        // when many items share it.
        List<String> doneCategories = new ArrayList<String>();

        if (itemArray != null) {
            String lastCatString = "";
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject element = itemArray.optJSONObject(i);
                NewsItem item = new NewsItem(element, 1);

                try {
                    //in list mode, an item without a category gets the general one, so each has one to read
                    if (mode.equals("list") && element.optJSONObject("category") == null) element.put("category", new JSONObject().put("title", "general_category"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //check if categories should be divided into sections
                if (type == 0) {
                    // Only type 0 collects section headers and categories.
                    if (mode.equals("list") && !lastCatString.equals(element.optJSONObject("category").optString("title"))) {
                        //add categories as section headers
                        NewsItem headerItem = new NewsItem(element, 2);
                        allItems.add(headerItem);

                        //keep track of last category
                        lastCatString = element.optJSONObject("category").optString("title");
                    } else {
                        //add category items to own list
                        String category = item.getCategoryTitle();

                        if (!doneCategories.contains(category)) {
                            doneCategories.add(category);
                            NewsItem categoryItem = new NewsItem(element, 0);
                            categoryItems.add(categoryItem);
                        }
                    }
                } else { // no categories
                    // For any type other than 0, category mode keeps only items whose category
                    // title equals the fragment title. Other modes keep every item.
                    if (mode.equals("category")) {
                        //filter by the category given as fragment title
                        if (!item.getCategoryTitle().equals(title)) {
                            continue;
                        }
                    }
                }
                //put the item into the list
                allItems.add(item);
            }
        }

        //Sort the lists
        // Both lists are ordered case-insensitively by title through itemComparator, except the
        // sectioned list of type 0 list mode, which keeps the order its section headers were made in.
        if (type != 0 || !mode.equals("list"))
            Collections.sort(allItems, itemComparator);
        Collections.sort(categoryItems, itemComparator);

        showAdapter();
    }

    /**
     * Takes mode from the meta "template", "list" when there is none.
     */
    private void applyMetaData(JSONObject meta) {
        mode = meta.optString("template", "list");

        //disable_search flag
        setSearchVisible((!meta.optBoolean("disable_search", false)));

        //header_image
        JSONObject headerImage = meta.optJSONObject("header_image");
        // A header_image with a src reaches the adapter as hasHeaderImage.
        hasHeaderImage = headerImage != null && !headerImage.optString("src").isEmpty();
        if (hasHeaderImage) {
            String imageUrl = headerImage.optString("src");
        }
    }

    //download items from network
    private void fetchFromNetwork(boolean showRefreshIcon) {
        // The spinner starts before the download. showAdapter, or a null result in onArrayResult,
        // turns it off.
        refreshLayout.setRefreshing(true);
        JsonDownloader jsonDownloader = new JsonDownloader(app, uuid, showRefreshIcon);
        jsonDownloader.listener = this;
        jsonDownloader.execute(parameter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_module_faq, container, false);
        app = TitanApp.getInstance();

        //use a linear layout manager
        recyclerView = rootLayout.findViewById(R.id.faq_module_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        //add a divider line
        ListDividerDecoration divider = new ListDividerDecoration(getActivity());
        recyclerView.addItemDecoration(divider);

        theme = app.getAppTheme();
        // Null when no query was ever saved. showAdapter checks for null before reapplying it.
        filterString = getArguments().getString("filter_string");

        //bind views for search panel
        bindSearchViews(rootLayout);

        //apply meta data of item
        try {
            // getJSONObject throws when "meta" is missing or not an object, so that case lands in
            // the catch below.
            final JSONObject metaObj = itemJson.getJSONObject("meta");
            if (metaObj != null) {
                applyMetaData(metaObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Without metadata, the search panel is shown by default.
            setSearchVisible(true);
        }

        refreshLayout = rootLayout.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFromNetwork(true);
            }
        });

        // The spinner stays on until showAdapter, or a null network result, clears it.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);

        //load cached items
        loadItems();

        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String itemJsonObject = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(itemJsonObject);
                // optString returns "" for a missing key, so after a successful parse uuid and
                // parameter are never null.
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title = getArguments().getString("fragTitle");
            // getInt yields 0 when the key is absent, which selects the sectioned branch in
            // buildItems.
            type = getArguments().getInt("type");
        }
    }

    @Override
    public void onArrayResult(JSONArray jsonArray) {
        // Set before branching so that the following loadItems builds lists even when the cache is
        // empty.
        dataLoaded = true;
        if (jsonArray != null)
            buildItems(jsonArray);
        else {
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            // A null download result falls back to the cached array.
            loadItems();
        }
    }

    @Override
    public void onObjectResult(JSONObject jsonObject) {
        //do nothing
    }

    @Override
    public void onResume() {
        // Every resume starts a new download. Results arrive through onArrayResult.
        super.onResume();

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);

        //fetch items from network
        fetchFromNetwork(false);
    }

    //comparator to compare titles of NewsItems
    Comparator<NewsItem> itemComparator = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem o1, NewsItem o2) {
            // Every item must have a non-null title, since toString() is called on it.
            return String.CASE_INSENSITIVE_ORDER.compare(o1.getTitle().toString(), o2.getTitle().toString());
        }
    };
}
