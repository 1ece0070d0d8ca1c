/*
 * Supplies the detail pager with one GalleryDetailPageFragment per gallery image. It keeps each
 * created page in an array by position so that the current page's bitmap can be fetched. Tapping a
 * page calls toggleBars, which flips barsVisible and posts the new value on the shared bus, where
 * the page fragments listen in order to show or hide their descriptions.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryDetailPageFragment;
import de.galdebex.app.android.apptitan.app.modules.content.model.GalleryImage;

import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private List<GalleryImage> items;
    private GalleryDetailPageFragment[] fragments;
    /**
     * Otto's MAIN enforcer requires register, unregister and post to run on the main thread.
     */
    public static Bus bus = new Bus(ThreadEnforcer.MAIN);
    public Boolean barsVisible = true;

    public GalleryPagerAdapter(FragmentManager fragmentManager, List<GalleryImage> items) {
        super(fragmentManager);
        this.items = items;
        fragments = new GalleryDetailPageFragment [items.size()];
    }


    /**
     * Returns the index of the last image whose src equals srcComparing, or 0 when none does. With
     * sources x, y, z, "y" gives 1 and "w" gives 0.
     */
    public int positionOf(String srcComparing) {
        int position = 0;
        for (GalleryImage item : items) {
            if (item.getSrc().equals(srcComparing)) {
                position = items.indexOf(item);
            }
        }
        return position;
    }


    // page fragment at the position
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return createPage(position);
    }

    // number of pages
    @Override
    public int getCount() {
        return items.size();
    }

    public GalleryDetailPageFragment createPage(int position) {
        GalleryDetailPageFragment detailPageFragment = GalleryDetailPageFragment.newInstance(items.get(position), this);
        fragments[position] = detailPageFragment;
        return detailPageFragment;
    }

    /**
     * Expects createPage to have run for this position, since only createPage fills the fragments
     * slot.
     */
    public Bitmap getBitmap(int position) {
        return fragments[position].getBitmap();
    }

    // Communication for Descriptions
    public void toggleBars() {
        barsVisible = !barsVisible;
        bus.post(barsVisible);
    }
}
