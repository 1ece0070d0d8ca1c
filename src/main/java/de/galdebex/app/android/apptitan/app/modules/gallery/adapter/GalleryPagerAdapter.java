package de.galdebex.app.android.apptitan.app.modules.gallery.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.n;
import android.support.v4.app.s;

import com.c.a.i;

import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryDetailPageFragment;
import de.galdebex.app.android.apptitan.app.modules.content.model.GalleryImage;

import java.util.List;

/**
 * Pager over GalleryImage pages. The bus is static, so every page of every pager shares it.
 */
public class GalleryPagerAdapter extends s {

    private List<GalleryImage> items;
    private GalleryDetailPageFragment[] fragments;
    public static com.c.a.b bus = new com.c.a.b(i.b);
    public Boolean barsVisible = true;

    public GalleryPagerAdapter(n fragmentManager, List<GalleryImage> items) {
        super(fragmentManager);
        this.items = items;
        // Sized once from the initial list. A position holds a fragment only after createPage has
        // built it.
        fragments = new GalleryDetailPageFragment [items.size()];
    }


    public int positionOf(String srcComparing) {
        int position = 0;
        for (GalleryImage item : items) {
            if (item.getSrc().equals(srcComparing)) {
                // A later match overwrites an earlier one. When no src matches, 0 is returned,
                // which is also the first page.
                position = items.indexOf(item);
            }
        }
        return position;
    }


    // page fragment at the position
    @Override
    public android.support.v4.app.i a(int position) {
        return createPage(position);
    }

    // number of pages
    @Override
    public int b() {
        return items.size();
    }

    public GalleryDetailPageFragment createPage(int position) {
        // Each page is remembered so getBitmap can reach its image for sharing.
        GalleryDetailPageFragment detailPageFragment = GalleryDetailPageFragment.newInstance(items.get(position), this);
        fragments[position] = detailPageFragment;
        return detailPageFragment;
    }

    public Bitmap getBitmap(int position) {
        return fragments[position].getBitmap();
    }

    // Communication for Descriptions
    public void toggleBars() {
        // Flipped before it is handed to the bus, so listeners get the new state. It starts as
        // true, with the bars shown.
        barsVisible = !barsVisible;
        bus.c(barsVisible);
    }
}
