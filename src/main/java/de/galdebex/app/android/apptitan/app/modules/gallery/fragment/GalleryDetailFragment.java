/*
 * Shows a swipeable gallery of the images listed in a JSON array, starting at the image that was
 * tapped. newInstance packs the title, array, clicked source and sharing flag into arguments, and
 * onCreate unpacks them. onCreateView then parses the array into GalleryImage pages, attaches a
 * GalleryPagerAdapter and jumps to the clicked image's page. When sharing is allowed, the share
 * action sends the current page's bitmap through ExternalServices, and onResume shows the action
 * bar with the title.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.gallery.adapter.GalleryPagerAdapter;
import de.galdebex.app.android.apptitan.app.modules.content.model.GalleryImage;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment {

    private TitanApp app;
    private List<GalleryImage> pageItems;
    private ViewPager pager;
    private GalleryPagerAdapter adapter;
    private String clickedImageSrc;
    private boolean sharingAllowed;
    private JSONArray itemsJson;
    private String title;

    public static GalleryDetailFragment newInstance(String title, JSONArray itemsArray, String clickedItemImageSrc, boolean sharingAllowed) {

        GalleryDetailFragment fragment = new GalleryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fragTitle", title);
        // The array travels as a string because a Bundle holds no JSONArray. It is parsed back in
        // onCreate.
        bundle.putString("itemJsonArray", itemsArray.toString());
        bundle.putString("clickeditemimagesrc", clickedItemImageSrc);
        bundle.putBoolean("sharingallowed", sharingAllowed);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Entries whose src fails isValidString are dropped, so a page index can differ from the
     * entry's index in the array. For example, if the second of three entries is dropped, the
     * third becomes page 1. The progress indicator shown here is dismissed at the end of
     * setupPager.
     */
    private void parseItems(JSONArray items) {
        ProgressHelper.show(getActivity());
        pageItems = new ArrayList<>();
        // parse items from JSONArray
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String imageSrc = item.optString("src");
            // For a JSON null description, optString yields the text "null", which the page
            // fragment treats as no description.
            String imageDesc = item.optString("description");
            if (app.isValidString(imageSrc)) {
                GalleryImage pageItem = new GalleryImage(imageSrc, imageDesc, sharingAllowed);
                pageItems.add(pageItem);
            }
        }
        setupPager();
    }

    private void setupPager() {
        // The child fragment manager scopes the page fragments to this fragment.
        adapter = new GalleryPagerAdapter(getChildFragmentManager(), pageItems);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ProgressHelper.dismiss();
    }

    // creates the view with the pager
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout fragmentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_module_gallery_detail, container, false);
        // app must be set before parseItems, which calls app.isValidString.
        app = TitanApp.getInstance();

        pager = fragmentLayout.findViewById(R.id.gallery_module_detail_view_pager);
        // Needs the pager found above and itemsJson set in onCreate, which runs before
        // onCreateView.
        parseItems(itemsJson);

        // start at the page of the clicked image
        int selected = adapter.positionOf(clickedImageSrc);
        // The start page is looked up by source rather than by index because invalid entries were
        // dropped. An unmatched source starts at page 0.
        pager.setCurrentItem(selected);


        return fragmentLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the gallery menu with its share action.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            String itemsJsonString = this.getArguments().getString("itemJsonArray");
            try {
                itemsJson = new JSONArray(itemsJsonString);
            } catch (JSONException e){
                e.printStackTrace();
            }

            title = this.getArguments().getString("fragTitle");
            // get item clicked to start a page there
            clickedImageSrc = this.getArguments().getString("clickeditemimagesrc");
            // check here if sharing is allowed
            sharingAllowed = this.getArguments().getBoolean("sharingallowed");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.gallery, menu);
        // Show share action if sharing is allowed
        if (sharingAllowed) {
            // This only sets the item visible; otherwise it keeps the visibility declared in the
            // menu resource.
            menu.findItem(R.id.action_module_gallery_share).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_module_gallery_share:
                share();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void share() {
        ProgressHelper.show(TitanApp.getInstance().getMainActivity());
        // The bitmap comes from the page fragment that the adapter stored for the pager's current
        // position.
        Bitmap bitmap = adapter.getBitmap(pager.getCurrentItem());
        ExternalServices services = new ExternalServices();
        services.shareContent((MainActivity) getActivity(), bitmap, null, null);
        ProgressHelper.dismiss();
    }

    @Override
    public void onResume() {
        // The action bar is shown again on return because tapping a page can hide it.
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

}
