package de.galdebex.app.android.apptitan.app.modules.gallery.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.squareup.otto.Subscribe;
import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.BottomNavHandler;
import de.galdebex.app.android.apptitan.app.modules.gallery.adapter.GalleryPagerAdapter;
import de.galdebex.app.android.apptitan.app.modules.content.model.GalleryImage;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

/**
 * One page of the gallery pager: a full-width image with a description overlay that follows the
 * bars' visibility.
 */
public class GalleryDetailPageFragment extends Fragment {

    private TitanImageView imageView;
    private ScrollView scrollView;
    private String imageSrc;
    private String description;
    private boolean sharingAllowed;
    /**
     * Static, so all pages use the adapter most recently passed to newInstance, including its
     * barsVisible flag and bus. A page the system restores after the process was killed takes
     * the adapter of the pager that holds it.
     */
    private static GalleryPagerAdapter galleryAdapter;


    public static GalleryDetailPageFragment newInstance(GalleryImage item, GalleryPagerAdapter adapter) {

        galleryAdapter = adapter;
        GalleryDetailPageFragment detailPageFragment = new GalleryDetailPageFragment();
        Bundle data = new Bundle();
        // These keys must match the ones read back in onCreate.
        data.putString("imagesrc", item.getSrc());
        data.putString("imagedescription", item.getDescription());
        data.putBoolean("sharingallowed", item.isSharingAllowed());
        detailPageFragment.setArguments(data);
        return detailPageFragment;
    }

    private void showDescription() {
        scrollView.setVisibility(View.VISIBLE);
    }

    private void hideDescription() {
        // INVISIBLE rather than GONE keeps the scroll view's place in the layout.
        scrollView.setVisibility(View.INVISIBLE);
    }

    // creates the page view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_module_gallery_detail_page, container, false);
        if (galleryAdapter == null) {
            galleryAdapter = (GalleryPagerAdapter) ((ViewPager) container).getAdapter();
        }

        scrollView = view.findViewById(R.id.module_gallery_detail_page_description_scrollview);

        // show scrollView if the bars are visible and the description is not "null"
        if (galleryAdapter.barsVisible && !description.equals("null")) {
            // A page built after a toggle did not see the earlier toggles, so its start state is
            // read from barsVisible directly. JSONObject.optString turns a JSON null into the text
            // "null", so that text counts as no description.
            scrollView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.INVISIBLE);
        }


        ApptitanTextView descriptionText = view.findViewById(R.id.module_gallery_detail_page_description_textview);
        descriptionText.setString(description);

        String url = ImageSizes.resolveImageUrl(imageSrc, ImageScaleMode.SCALE_TO_WIDTH);
        imageView = view.findViewById(R.id.module_gallery_detail_page_imageview);
        imageView.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle comes first, because the branch below reads the already flipped
                // barsVisible.
                galleryAdapter.toggleBars();
                BottomNavHandler navHandler = TitanApp.getInstance().getBottomNavHandler();
                if (galleryAdapter.barsVisible) {
                    ((MainActivity) getActivity()).getSupportActionBar().show();
                    // The bottom bar is changed only once the navigation handler reports it as
                    // loaded.
                    if(navHandler.loaded) {
                        navHandler.setBarVisibility(View.VISIBLE);
                    }
                } else {
                    ((MainActivity) getActivity()).getSupportActionBar().hide();
                    if(navHandler.loaded) { navHandler.setBarVisibility(View.GONE); }
                }


            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The fields are filled only when getArguments() is non-null. Otherwise imageSrc and
            // description stay null.
            imageSrc = this.getArguments().getString("imagesrc");
            description = this.getArguments().getString("imagedescription");
            sharingAllowed = this.getArguments().getBoolean("sharingallowed");
        }
        // Registers on the shared static bus. This is matched by bus.unregister(this) in onDestroy().
        galleryAdapter.bus.register(this);
    }

    public Bitmap getBitmap() {
        return imageView.getBitmap();
    }

    // listen for the bars' visibility on the bus to show and hide description
    @Subscribe
    public void onBarsVisibilityChanged(Boolean isVisible) {
        // Same rule as the start state in onCreateView: the description shows only while the bars
        // are visible and it is not the text "null".
        if (isVisible && !description.equals("null")) {
            showDescription();
        } else {
            hideDescription();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressHelper.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        galleryAdapter.bus.unregister(this);
    }
}
