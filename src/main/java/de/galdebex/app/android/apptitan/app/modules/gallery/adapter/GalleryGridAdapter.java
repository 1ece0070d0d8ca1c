/*
 * Feeds a grid with one thumbnail cell per media item. Each getView call inflates the cell layout,
 * resolves the item's source to a thumbnail-sized URL through ImageSizes, and loads it
 * center-cropped into the cell's image view.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.modules.content.model.MediaItem;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.List;

public class GalleryGridAdapter extends ArrayAdapter<MediaItem> {
    private List<MediaItem> items;
    /**
     * ArrayAdapter and the items field hold the same list, so getView reads the list the adapter
     * counts.
     */
    public GalleryGridAdapter(Context context, int resource, List<MediaItem> items) {
        super(context, resource, items);
        this.items = items;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = new GridViewHolder();
        MediaItem item = items.get(position);
        // A new cell is inflated on every call with no parent, so the incoming convertView is
        // replaced rather than reused.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_module_gallery_gridview, null);
        holder.imageView = convertView.findViewById(R.id.module_gallery_detail_item_imageview);
        String url = ImageSizes.resolveImageUrl(item.getSrc(), ImageScaleMode.THUMBNAIL);
        holder.imageView.setUrl(url).setScaleType(ScalingUtils.ScaleType.CENTER_CROP).load();
        convertView.setTag(holder);
        return convertView;
    }

    private class GridViewHolder {
        TitanImageView imageView;
    }
}
