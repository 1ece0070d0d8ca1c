/*
 * Shows a gallery module as a list of gallery cards or, when the module holds exactly one gallery,
 * as that gallery's images in a grid. onCreateView first reads the cached array for uuid from
 * JsonFileCache, and onResume then starts a JsonDownloader whose array arrives in onArrayResult.
 * Both sources go through setItems, which puts a card built from the module's meta first when it
 * has a header image, then one card per entry, and then calls showContent. showContent picks grid
 * or list and switches the visibility of the two refresh layouts. The loaded flag, set by the
 * first download callback, gates the grid view and the fallback used when nothing is cached.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.gallery.adapter.GalleryGridAdapter;
import de.galdebex.app.android.apptitan.app.modules.gallery.adapter.GalleryRecyclerAdapter;
import de.galdebex.app.android.apptitan.app.modules.content.model.ContentCard;
import de.galdebex.app.android.apptitan.app.modules.content.model.MediaItem;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryListFragment extends Fragment implements JsonDownloader.ResultListener {

    private String fragTitle;
    /**
     * Read from itemJson in onCreate. uuid is both the cache key and the downloader id, and
     * parameter is the URL passed to execute.
     */
    private String uuid;
    private String parameter;
    private TitanApp titanApp;

    // Views
    private SwipeRefreshLayout gridRefreshLayout, listRefreshLayout;
    private RecyclerView listView;
    private RecyclerView.LayoutManager layoutManager;
    private GridView gridView;

    // Data
    private JSONObject itemJson, meta;
    private List<ContentCard> items;
    private List<MediaItem> galleryItems;
    /**
     * loaded stays false until onArrayResult first runs. hasHeaderImage and sharingAllowed are
     * recomputed on every setItems call.
     */
    private boolean loaded = false, hasHeaderImage, sharingAllowed;
    private JSONArray images;

    // Factory method
    public static GalleryListFragment newInstance(String fragTitle, JSONObject item) {

        GalleryListFragment fragment = new GalleryListFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putString("itemJsonObject", item.toString());
        args.putString("fraguuid", item.optString("uuid"));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_gallery_list, container, false);
        titanApp = TitanApp.getInstance();

        // List View
        listView = rootView.findViewById(R.id.gallery_module_list_view);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        
        // Image Grid
        gridView = rootView.findViewById(R.id.module_gallery_gridview);

        // Pull to refresh
        listRefreshLayout = rootView.findViewById(R.id.ptr_layout_list);
        // Both refresh layouts start the same load, because showContent keeps only one of them
        // visible at a time.
        listRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        gridRefreshLayout = rootView.findViewById(R.id.ptr_layout_grid);
        gridRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        // Data
        ProgressHelper.show(titanApp.getMainActivity());
        // Only the cache is read here. The network load starts with loadData(false) in onResume().
        fetchData();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String itemJsonObject = getArguments().getString("itemJsonObject");

            try {
                itemJson = new JSONObject(itemJsonObject);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragTitle = getArguments().getString("fragTitle");
        }
    }

    private void loadData(boolean isManuallyFetch) {
        // Both spinners are set because either layout may be the visible one.
        listRefreshLayout.setRefreshing(true);
        gridRefreshLayout.setRefreshing(true);

        JsonDownloader downloader = new JsonDownloader(titanApp, uuid, isManuallyFetch);
        downloader.listener = GalleryListFragment.this;
        downloader.execute(parameter);
    }

    private void showContent(){
        // Check if gridview can be shown
        // Conditions: 1. Exactly one card with data
        //             2. Gallery data is loaded 

        if(items.size() == 1 && items.get(0).getJson() != null && loaded) {
            listRefreshLayout.setVisibility(View.GONE);
            gridRefreshLayout.setVisibility(View.VISIBLE);

            // The grid shows the images of the single card, and this array is also what the detail
            // view later pages through.
            images = items.get(0).getJson().optJSONArray("images");

            galleryItems = new ArrayList<MediaItem>();

            // Fill adapter: MediaItem-Object for each image
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    JSONObject imageObject = images.optJSONObject(i);

                    galleryItems.add(new MediaItem(imageObject, sharingAllowed));
                }
            }

            GalleryGridAdapter galleryGridAdapter = new GalleryGridAdapter(titanApp, R.layout.item_module_gallery_gridview, galleryItems);
            gridView.setAdapter(galleryGridAdapter);

            // Set click listener
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // Get item with position
                    MediaItem mediaItem = galleryItems.get(position);

                    // return if grid is empty
                    if (mediaItem.getJson() == null) {
                        return;
                    }

                    // Gallerydetail
                    GalleryDetailFragment fragment = GalleryDetailFragment.newInstance(fragTitle, images, mediaItem.getSrc(), sharingAllowed);
                    ((MainActivity) getActivity()).showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

        }else{
            // Show recyclerview instead

            listRefreshLayout.setVisibility(View.VISIBLE);
            gridRefreshLayout.setVisibility(View.GONE);

            final GalleryRecyclerAdapter galleryRecyclerAdapter = new GalleryRecyclerAdapter(titanApp, R.layout.item_module_gallery_list, items, hasHeaderImage, uuid, parameter);
            listView.setAdapter(galleryRecyclerAdapter);
            galleryRecyclerAdapter.notifyDataSetChanged();
        }

        // Hide progress / pull-to-refresh
        if (listRefreshLayout != null) {
            listRefreshLayout.setRefreshing(false);
        }
        if (gridRefreshLayout != null) {
            gridRefreshLayout.setRefreshing(false);
        }
        ProgressHelper.dismiss();
    }

    private void fetchData() {

        // A null result means there is no usable cached array for this uuid.
        JSONArray data = new JsonFileCache().readJsonArray(uuid);

        // Gallery list from internal storage
        if (data != null) {
            setItems(data);
        } else if (loaded) {
            // With nothing cached before the first download, nothing is shown and the progress
            // indicator stays until onArrayResult. After a download, setItems(null) still renders
            // the meta card or the placeholder row.
            setItems(null);
        }
    }

    private void setItems(JSONArray data){

        items = new ArrayList<ContentCard>();
        // Reset first so that flags from a previous call do not carry over when the meta changes
        // or is missing.
        hasHeaderImage = false;
        sharingAllowed = false;
        meta = itemJson.optJSONObject("meta");

        if (meta != null) {
            if (meta.optBoolean("sharing")) {
                sharingAllowed = true;
            }

            // A header image counts only when its src is non-empty, and then the meta object
            // itself becomes the first card.
            if (meta.optJSONObject("header_image") != null &&
                    !meta.optJSONObject("header_image").optString("src").isEmpty()) {
                hasHeaderImage = true;
                items.add(new ContentCard(meta, sharingAllowed));
            }
        }

        if (data != null) {
            // Defensive coding, if somehow we have no data
            for (int i = 0; i < data.length(); i++) {
                // This local variable shadows the field, which still holds the module JSON that
                // the meta is read from.
                JSONObject itemJson = data.optJSONObject(i);

                items.add(new ContentCard(itemJson, sharingAllowed));
            }
        }

        // Show at least one row
        if (items.size() == 0) {
            // The placeholder card carries null JSON, so showContent's getJson() check sends it to
            // the list path even though the size is 1.
            items.add(new ContentCard(null, sharingAllowed));
        }

        showContent();
    }

    @Override
    public void onArrayResult(JSONArray result) {
        // Set before setItems so that the showContent call inside it may already choose the grid.
        loaded = true;

        if (result != null) {
            setItems(result);
        }else{
            if (listRefreshLayout != null) {
                listRefreshLayout.setRefreshing(false);
            }
            if (gridRefreshLayout != null) {
                gridRefreshLayout.setRefreshing(false);
            }

            // Error
            fetchData();
        }
    }

    @Override
    public void onObjectResult(JSONObject result) {
        // not needed in this case
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);
        // Every time onResume runs, it starts a new automatic download.
        loadData(false);
    }
}
