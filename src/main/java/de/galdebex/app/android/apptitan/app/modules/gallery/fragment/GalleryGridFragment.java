/*
 * Shows one gallery's images in a grid, with an optional card above it that shows the gallery's
 * description, and opens GalleryDetailFragment when an image is tapped. newInstance packs the
 * arguments into a Bundle, and onCreate unpacks them, including itemJson, which onCreateView then
 * reads. The first grid comes from the "images" array already in itemJson. Pull-to-refresh
 * downloads the whole gallery list from sourceUrl and takes the entry at clickedPosition. Each
 * path goes through setItems, which rebuilds the MediaItem list and calls showGallery to attach a
 * new adapter, set the header text, set the click listener and stop the progress indicators.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.gallery.adapter.GalleryGridAdapter;
import de.galdebex.app.android.apptitan.app.modules.content.model.MediaItem;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanHeaderGridView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryGridFragment extends Fragment implements JsonDownloader.ResultListener {

    /**
     * Set from getActivity() in onCreateView and later cast to MainActivity for navigation and for
     * the action bar.
     */
    private Context context;

    private String fragTitle;
    private TitanApp titanApp;
    private String headerImageSrc;
    private SwipeRefreshLayout refreshLayout;

    // Views
    private ApptitanHeaderGridView gridView;
    private CardView headerCard;
    private ApptitanTextView headerText;

    // Data
    private JSONArray images;
    private List<MediaItem> items;
    private JSONObject itemJson;
    /**
     * Index of this gallery in the downloaded gallery list, used by onArrayResult to pick the
     * matching entry.
     */
    private int clickedPosition;
    private String fileUuid;
    private String sourceUrl;
    /**
     * Passed into every MediaItem that setItems builds. The detail view reads the flag back from
     * each item rather than from this field.
     */
    private boolean sharingAllowed;

    // Factory method
    public static GalleryGridFragment newInstance(String uuid,
                                              String parameter,
                                              int pos,
                                              String fragTitle,
                                              JSONObject itemJson,
                                              String headerimagesrc,
                                              boolean sharingallowed) {

        GalleryGridFragment fragment = new GalleryGridFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        // A Bundle cannot hold a JSONObject, so the JSON travels as a string and onCreate parses
        // it again.
        args.putString("itemJsonObject", itemJson.toString());
        args.putString("headerimagesrc", headerimagesrc);
        args.putString("fileUuid", uuid);
        args.putString("sourceUrl", parameter);
        args.putInt("clickedItemPosition", pos);
        args.putBoolean("sharingallowed", sharingallowed);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_gallery_grid, container, false);
        titanApp = TitanApp.getInstance();

        // Header card (View containing a text view)
        headerCard = (CardView) inflater.inflate(R.layout.apptitan_header_gridview_header, container, false);
        headerText = headerCard.findViewById(R.id.header_text_view);

        context = getActivity();
        gridView = rootView.findViewById(R.id.module_gallery_gridview);

        // add header to gridview (ALWAYS!!!)
        gridView.addHeaderView(headerCard, null, false);

        // optJSONArray gives null when "images" is missing or is not an array, and setItems then
        // builds an empty list.
        images = itemJson.optJSONArray("images");

        // Show progress
        ProgressHelper.show(titanApp.getMainActivity());

        // refreshLayout is still unassigned at this call, which is why showGallery checks it for
        // null.
        setItems(images);

        // Pull to refresh
        refreshLayout = rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String itemJsonObject = getArguments().getString("itemJsonObject");

            try {
                // A parse failure only prints the stack trace and leaves itemJson unset.
                itemJson = new JSONObject(itemJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            clickedPosition = getArguments().getInt("clickedItemPosition");
            fileUuid = getArguments().getString("fileUuid");
            sourceUrl = getArguments().getString("sourceUrl");
            fragTitle = getArguments().getString("fragTitle");
            headerImageSrc = getArguments().getString("headerimagesrc");
            sharingAllowed = getArguments().getBoolean("sharingallowed");
        }
    }

    private void loadData(boolean isManuallyFetch){
        // The spinner is stopped in showGallery, or in onArrayResult when the result is null.
        refreshLayout.setRefreshing(true);
        JsonDownloader downloader = new JsonDownloader(titanApp, fileUuid, isManuallyFetch);
        // Registering this fragment as the listener routes the downloaded array to onArrayResult.
        downloader.listener = GalleryGridFragment.this;
        downloader.execute(sourceUrl);
    }

    /**
     * Fill adapter with all images for this gallery
     */
    private void showGallery(){

        // A new adapter is built on every call, so the grid always reflects the current items
        // list.
        GalleryGridAdapter galleryGridAdapter = new GalleryGridAdapter(context, R.layout.item_module_gallery_gridview, items);
        gridView.setAdapter(galleryGridAdapter);

        // optString returns an empty string when "description" is missing, and isValidString
        // decides whether the card stays.
        String headerDescription = this.itemJson.optString("description");

        // Show header description text view if available
        // otherwise remove the header card
        if (titanApp.isValidString(headerDescription)) {
            headerText.setText(headerDescription);

        } else {
            // Remove header card
            gridView.removeHeaderView(headerCard);
        }

        // Set click listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("GalleryGrid", "Item: " + position);

                // Get object from mediaitem-list
                MediaItem mediaItem = (MediaItem) gridView.getItemAtPosition(position);

                // Gallerydetail
                GalleryDetailFragment fragment = GalleryDetailFragment.newInstance(fragTitle, images, mediaItem.getSrc(), mediaItem.isSharingAllowed());
                ((MainActivity) context).showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
            }
        });

        // Hide progress and pull-to-refresh
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        ProgressHelper.dismiss();

        Log.d("GalleryGrid", "---- Gallery Data ----");
        Log.d("GalleryGrid", "itemList.size(): " + items.size());
        Log.d("GalleryGrid", "gridView.getCount(): " + gridView.getCount());
        Log.d("GalleryGrid", "gridView.getChildCount()" + gridView.getChildCount());
        Log.d("GalleryGrid", "gridView.getHeaderViewCount()" + gridView.getHeaderViewCount());
    }

    private void setItems(JSONArray images){
        // A fresh list is built on every call, so a refresh replaces the old items instead of
        // appending to them.
        items = new ArrayList<MediaItem>();

        // optJSONObject gives null for entries that are not objects, and that null is passed on to
        // MediaItem. A gallery without an images array shows an empty grid.
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject imageObject = images.optJSONObject(i);

                items.add(new MediaItem(imageObject, sharingAllowed));
            }
        }

        showGallery();
    }

    @Override
    public void onArrayResult(JSONArray result) {
        if (result != null) {
            try {
                    // The result is the full gallery list. An index past its end throws
                    // JSONException, which leaves the grid unchanged.
                    images = result.getJSONObject(clickedPosition).getJSONArray("images");
                    setItems(images);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if (refreshLayout != null) {
                // A null result only stops the spinner, and showGallery redraws the current items
                // unchanged.
                refreshLayout.setRefreshing(false);
            }

            showGallery();
        }

    }

    @Override
    public void onObjectResult(JSONObject result) {
        // not needed in this case
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) context).getSupportActionBar().show();
        ((MainActivity) context).getSupportActionBar().setTitle(fragTitle);
    }
}
