/*
 * Feeds a RecyclerView from one list of NewsItem that can hold three kinds of row: a header at
 * position 0 when the header flag is set, a placeholder whose JSON is null that shows an
 * empty-state view, and ordinary news rows. getItemViewType picks the kind for each position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. The item layout
 * and the preview flag come from the constructor. The list is shared with the caller, which adds
 * the header and placeholder entries itself; the adapter only reads it.
 */
package de.galdebex.app.android.apptitan.app.modules.news.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.news.model.NewsItem;
import de.galdebex.app.android.apptitan.app.modules.news.viewholder.NewsItemViewHolder;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.List;

import org.json.JSONObject;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layout resource inflated for ordinary news rows; header and empty rows use fixed layouts.
     */
    private int itemLayoutRes;

    private List<NewsItem> items;

    private boolean showHeader;

    private boolean showPreview;

    public NewsListAdapter(List<NewsItem> items, boolean showHeader, int itemLayoutRes, boolean showPreview) {
        this.items = items;
        this.showHeader = showHeader;
        this.itemLayoutRes = itemLayoutRes;
        this.showPreview = showPreview;
    }

    /**
     * Position 0 counts as the header only when the header flag is set; otherwise it is an
     * ordinary row.
     */
    private boolean isHeaderPosition(int position) {
        if (!this.showHeader) {
            return false;
        }

        return position == 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        NewsItem item = this.items.get(position);
        // headerOffset is the list size at which the list holds nothing but the placeholder: 1
        // without a header, 2 with one. Example: with the header on, a list of header plus
        // placeholder has size 2, so the placeholder at position 1 (null JSON, matching size)
        // becomes TYPE_EMPTY, while position 0 stays TYPE_HEADER because its JSON is set.
        int headerOffset = 1;

        if (this.showHeader) {
            headerOffset++;
        }

        // The empty test comes first, and an item with null JSON in a longer list falls through to
        // TYPE_ITEM. Types are returned as enum ordinals, so onCreateViewHolder compares against
        // ordinal() too.
        return ((item.getJson() == null) && this.items.size() == headerOffset ? ItemViewType.TYPE_EMPTY :
                isHeaderPosition(position) ? ItemViewType.TYPE_HEADER : ItemViewType.TYPE_ITEM).ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_news_header, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, parent, false);
            return new EmptyViewHolder(v);
        } else {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(this.itemLayoutRes, parent, false);
            return new NewsItemViewHolder(v, this.showPreview);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are told apart by class rather than by view type, so binding follows whatever
        // onCreateViewHolder built for the position.
        if (holder instanceof NewsItemViewHolder) {
            NewsItem item = this.items.get(position);

            NewsItemViewHolder viewHolder = (NewsItemViewHolder) holder;
            viewHolder.bind(item);
        } else if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.item = this.items.get(position);
            // The header entry's JSON is searched for a header_image object. optString yields an
            // empty string rather than null for a missing src, so headerImg is null only when
            // header_image itself is absent.
            JSONObject headerJson = viewHolder.item.getJson().optJSONObject("header_image");
            String headerImg = headerJson != null ? headerJson.optString("src") : null;

            if (headerImg != null) {
                viewHolder.headerImage.setVisibility(View.VISIBLE);

                // The src value is turned into a width-scaled image URL before loading.
                String url = ImageSizes.resolveImageUrl(headerImg, ImageScaleMode.SCALE_TO_WIDTH);

                viewHolder.headerImage
                        .setUrl(url)
                        .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .load();
            }

        } else if (holder instanceof EmptyViewHolder) {
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView emptyView;

        public EmptyViewHolder(LinearLayout itemView) {
            super(itemView);

            // The empty-state text is tinted with the app theme's font color once, when the holder
            // is created.
            this.emptyView = itemView.findViewById(R.id.apptitan_empty_view);
            this.emptyView.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind to the entry at the header position.
         */
        public NewsItem item;

        TitanImageView headerImage;

        public HeaderViewHolder(LinearLayout itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            this.headerImage = itemView.findViewById(R.id.recycler_header_image);
        }
    }
}
