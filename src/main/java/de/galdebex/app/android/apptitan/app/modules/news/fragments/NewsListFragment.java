/*
 * Shows a news feed as a list with pull-to-refresh. onCreate reads the feed uuid and parameter
 * from the argument JSON. Unless a news item is pending, onCreateView first shows whatever
 * JsonFileCache holds for that uuid; onResume then starts a JsonDownloader, whose onArrayResult
 * callback rebuilds the list. populateItems turns the feed's meta object and entries into
 * NewsItems, and updateList installs a new NewsListAdapter, opens a news item named in the
 * launching intent, and restores the saved scroll position. The loaded flag marks that a download
 * has answered, which changes how a missing cache is treated.
 */
package de.galdebex.app.android.apptitan.app.modules.news.fragments;

import android.os.Bundle;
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
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.news.adapter.NewsListAdapter;
import de.galdebex.app.android.apptitan.app.modules.news.model.NewsItem;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements JsonDownloader.ResultListener {

    private RecyclerView recyclerView;

    private RecyclerView.Adapter adapter;

    private LinearLayoutManager layoutManager;

    /**
     * Rebuilt by populateItems on every load and shared with the adapter; it may end with a
     * placeholder NewsItem whose JSON is null.
     */
    private List<NewsItem> items;

    /**
     * The feed module's argument JSON; its meta object supplies the header and the list options.
     */
    private JSONObject newsJson;

    private JSONObject pageJson;

    private String feedUuid;

    private String feedParameter;

    private String title;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set when meta holds a header image; the header entry then sits at index 0 of items.
     */
    private boolean hasHeader;

    /**
     * Only ever set to true, on the first download result. It stops onResume from downloading
     * again and lets fetchNews build a list from a missing cache.
     */
    private boolean loaded;

    private TitanApp app;
    /**
     * uuid of a news item to open once the list is filled, taken from the activity intent's
     * newsitemUuid extra.
     */
    private String pendingNewsUuid = null;
    private boolean openPendingItem = false;

    public NewsListFragment() {
    }

    public static NewsListFragment newInstance(String title, JSONObject object) {
        NewsListFragment fragment = new NewsListFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", object.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the refresh spinner and starts a download of the feed; the result arrives through
     * onArrayResult. ignoreCache is true for a swipe refresh and when an item is pending.
     */
    private void loadData(boolean ignoreCache) {
        refreshLayout.setRefreshing(true);

        JsonDownloader downloader = new JsonDownloader(this.app, this.feedUuid, ignoreCache);
        downloader.listener = this;
        downloader.execute(this.feedParameter);
    }

    private void updateList() {

        // An empty feed gets a placeholder item with null JSON so the adapter shows its empty
        // view. Example: a header-only list has size 1; the placeholder makes it 2, which matches
        // the adapter's header offset.
        if (this.items.size() == 0 || (this.hasHeader && this.items.size() == 1)) {
            this.items.add(new NewsItem(null));
        }

        boolean showPreviewText = false;
        int itemLayout = R.layout.viewholder_news_list_default;

        if (pageJson != null) {
            try {
                // getBoolean throws when show_preview_text is missing or not a boolean; the
                // exception is logged and previews stay off.
                showPreviewText = pageJson.getBoolean("show_preview_text");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // optString returns an empty string, not null, for a missing template, and any name
            // outside the three cases keeps the default layout.
            String template = pageJson.optString("template");

            if (template != null) {
                switch (template) {
                    case "default":
                        itemLayout = R.layout.viewholder_news_list_default;
                        break;
                    case "default_no_date":
                        itemLayout = R.layout.viewholder_news_list_default_no_date;
                        break;
                    case "big_item":
                        itemLayout = R.layout.viewholder_news_list_big_item;
                        break;
                }
            }

        }

        // A new adapter is created on every update, so the list always shows the current items
        // list.
        NewsListAdapter adapter = new NewsListAdapter(this.items, this.hasHeader, itemLayout, showPreviewText);
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        Log.e("setData", "openSpecificNewsItem: " + this.openPendingItem);

        // Open the news item named in the launching intent once it is in the list
        if (openPendingItem) {
            NewsItem pushItem = null;
            // The loop checks every item without breaking, so with duplicate uuids the last match
            // is opened; entries with null JSON, such as the placeholder, are skipped.
            for (NewsItem item: items) {
                if (item.getJson() != null && item.getUuid().equals(this.pendingNewsUuid)) {
                    pushItem = item;

                }
            }
            Log.e("setData", "pushItem: " + pushItem);
            if (pushItem != null) {
                // The pending state and both intent extras are cleared before opening, so neither
                // a later updateList nor a new instance of this fragment opens the item again.
                this.pendingNewsUuid = null;
                this.openPendingItem = false;
                app.getMainActivity().getIntent().removeExtra("moduleUuid");
                app.getMainActivity().getIntent().removeExtra("newsitemUuid");
                Log.e("setData", "pushItemUuid: " + pendingNewsUuid);
                Log.e("setData", "openSpecificNewsItem: " + openPendingItem);
                Log.e("setData", "getStringExtra(\"newsitemUuid\"): " + this.app.getMainActivity().getIntent().getStringExtra("newsitemUuid"));
                // The detail fragment replaces this one with a back-stack entry, so Back returns
                // to the list.
                NewsDetailFragment fragment = NewsDetailFragment.newInstance(pushItem.getTitle(), pushItem.getJson());
                TitanApp.getInstance().getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
            }
        }

        this.restoreScrollPosition();
    }

    private void restoreScrollPosition() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            int scrollPosition = bundle.getInt("last_position", 0);
            // The saved position, 0 by default, is used only when it lies inside the current list.
            // Example: a saved position of 7 with 5 items is ignored.
            if (scrollPosition <= items.size() - 1) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void fetchNews() {
        JsonFileCache cache = new JsonFileCache();
        JSONArray objs = cache.readJsonArray(this.feedUuid);

        // Before any download has answered, a missing cache leaves the list untouched. Afterwards
        // the list is rebuilt with no entries, which gives a header and a placeholder, or just a
        // placeholder.
        if (objs == null && !this.loaded) {
            return;
        }

        this.populateItems(objs);
    }

    private void populateItems(JSONArray objs) {
        this.items = new ArrayList<>();
        // pageJson comes from the meta object of the argument JSON, not from the downloaded array.
        this.pageJson = this.newsJson.optJSONObject("meta");

        // A header entry is added only when meta has a header_image with a non-empty src. The meta
        // object itself becomes that entry's JSON, and the adapter reads the image back from it.
        if (pageJson != null && pageJson.optJSONObject("header_image") != null
                && !pageJson.optJSONObject("header_image").optString("src").isEmpty()) {
            this.hasHeader = true;
            this.items.add(new NewsItem(pageJson));
        } else {
            this.hasHeader = false;
        }

        if (objs != null) {
            for (int i = 0; i < objs.length(); i++) {
                // optJSONObject yields null for array elements that are not objects, and those
                // elements are dropped.
                JSONObject jsonObject = objs.optJSONObject(i);

                if (jsonObject != null) {
                    this.items.add(new NewsItem(jsonObject));
                }
            }
        }

        this.updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        LinearLayout rootView =(LinearLayout) inflater.inflate(R.layout.fragment_module_news, container, false);
        app = TitanApp.getInstance();
        this.recyclerView = rootView.findViewById(R.id.news_module_list_view);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);

        this.refreshLayout = rootView.findViewById(R.id.ptr_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        // Reads the pending item's uuid from the activity's intent; updateList removes the extra
        // after opening the item.
        pendingNewsUuid = app.getMainActivity().getIntent().getStringExtra("newsitemUuid");
        Log.e("onCreate", "pushItemUuid: " + pendingNewsUuid);

        if (pendingNewsUuid != null) {
            openPendingItem = true;
        }

        Log.e("onCreate", "openSpecificNewsItem: " + openPendingItem);

        // With a pending item the cached list is skipped; onResume downloads with the cache
        // ignored instead.
        if (!openPendingItem) {
            this.fetchNews();
        }

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {
            String json = this.getArguments().getString("itemJsonObject");
            // On a JSONException, feedUuid and feedParameter stay null, while the title is still
            // read below.
            try {
                this.newsJson = new JSONObject(json);
                this.feedUuid = this.newsJson.optString("uuid");
                this.feedParameter = this.newsJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.title = this.getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray results) {
        // loaded is set before either branch, so the cache fallback below builds a list even when
        // the cache is empty.
        this.loaded = true;
        if (results != null) {
            this.populateItems(results);
        } else {
            // A null result stops the spinner here and falls back to the cached feed.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            this.fetchNews();
        }
    }

    @Override
    public void onObjectResult(JSONObject result) {

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(this.title);

        // Downloads only until the first result arrives; later resumes keep the current list.
        if (!this.loaded) {
            this.loadData(openPendingItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the layout manager's position under "last_position" in the arguments bundle, where
        // restoreScrollPosition reads it back.
        if (getArguments() != null && layoutManager != null) {
            int scrollPosition = layoutManager.findFirstVisibleItemPosition();
            getArguments().putInt("last_position", scrollPosition);
        }
    }
}
