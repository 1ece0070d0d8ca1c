/*
 * Shows gallery cards as a RecyclerView list with three view types: an empty placeholder, an
 * optional header card with a wide image, and item rows with title, description and thumbnail.
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the card at that position. Tapping a row opens a
 * GalleryGridFragment for that card through the main activity, passing the row's index among the
 * cards once the header offset is removed.
 */
package de.galdebex.app.android.apptitan.app.modules.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryGridFragment;
import de.galdebex.app.android.apptitan.app.modules.content.model.ContentCard;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the gallery overview list. When showHeader is set, item 0 is the header card and is
 * counted in getItemCount(), so card positions are shifted by one.
 */
public class GalleryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ContentCard> items;
    private Context context;
    private int layoutResId;
    private boolean showHeader;
    private String uuid;
    private TitanApp app;
    private String parameter;
    private GalleryRecyclerAdapter adapterSelf = this;
    private MainActivity mainActivity;

    public GalleryRecyclerAdapter(Context context, int layoutResId,
                                  List<ContentCard> items, boolean showHeader, String uuid, String parameter) {
        // The cards are copied, so later changes to the caller's list do not alter what this
        // adapter shows.
        this.items = new ArrayList<>(items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;
        this.uuid = uuid;
        this.parameter = parameter;
        this.app = TitanApp.getInstance();
        // The main activity is read once here, and every row click opens its fragment on this
        // activity.
        this.mainActivity = app.getMainActivity();
    }

    /**
     * Only position 0 counts as the header, and only when showHeader is set.
     */
    private boolean isHeaderPosition(int position) {
        if (!showHeader) {
            return false;
        } else {
            return position == 0;
        }
    }

    // number of items
    @Override
    public int getItemCount() {
        return items.size();
    }

    // view type of the item at the position
    @Override
    public int getItemViewType(int position) {
        // emptyview
        if (items.get(position).getJson() == null && items.size() == 1) {
            // The empty check runs first, so a list holding a single card with no JSON shows the
            // placeholder even when showHeader is set. For example, one card with null JSON gives
            // TYPE_EMPTY at position 0.
            return ItemViewType.TYPE_EMPTY.ordinal();
            // header view
        } else if (isHeaderPosition(position)) {
            return ItemViewType.TYPE_HEADER.ordinal();
            // item view
        } else {
            return ItemViewType.TYPE_ITEM.ordinal();
        }
    }

    // creates the view holder for the view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated for every type and cast to LinearLayout, so layoutResId must
        // have a LinearLayout root, though it is used only for item rows.
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        // View types are compared by enum ordinal, the same values that getItemViewType returns.
        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout header = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_header_image, parent, false);
            return new HeaderViewHolder(header);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout emptyView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_titan_empty_view, parent, false);
            return new EmptyViewHolder(emptyView);
        } else {
            return new ItemViewHolder(view);
        }
    }

    // binds the item at the position to the view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's class, chosen in onCreateViewHolder from the view type, decides which
        // branch binds it.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            ContentCard item = items.get(position);
            // The card is stored on the holder so that the click listener reads the card currently
            // bound, not the one bound when the holder was created.
            itemViewHolder.item = item;

            itemViewHolder.titleView.setString(item.getTitle());

            if (item.getDescription() == null) {
                // GONE frees the description's space when there is none. VISIBLE is set back in
                // the other branch because a recycled holder may still carry GONE from an earlier
                // card.
                itemViewHolder.descriptionView.setVisibility(View.GONE);
            } else {
                itemViewHolder.descriptionView.setVisibility(View.VISIBLE);
                itemViewHolder.descriptionView.setString(item.getDescription());
            }

            if (item.getImageSrc() != null) {
                String url = ImageSizes.resolveImageUrl(item.getImageSrc(), ImageScaleMode.THUMBNAIL);
                itemViewHolder.imageView.setUrl(url).setScaleType(ScalingUtils.ScaleType.CENTER_CROP).load();
                itemViewHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the image's space, so rows without an image keep the same
                // layout. VISIBLE in the other branch undoes this on recycled holders.
                itemViewHolder.imageView.setVisibility(View.INVISIBLE);
            }


        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.item = items.get(position);
            // The header image source is read from the card's raw JSON under header_image.src
            // rather than from the card's image field.
            String headerImageUrl = headerViewHolder.item.getJson().optJSONObject("header_image").optString("src");
            if (headerImageUrl != null) {
                headerViewHolder.headerImage.setVisibility(View.VISIBLE);
                // The header uses a width-scaled, fit-centered image, unlike the center-cropped
                // row thumbnails.
                String url = ImageSizes.resolveImageUrl(headerImageUrl, ImageScaleMode.SCALE_TO_WIDTH);
                headerViewHolder.headerImage.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
            }

        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHodler = (EmptyViewHolder) holder;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        public ContentCard item;

        ApptitanTextView titleView;
        ApptitanTextView descriptionView;
        TitanImageView imageView;

        public ItemViewHolder(LinearLayout view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentCard item = ItemViewHolder.this.item;

                    // Cards without JSON do not open anything.
                    if (item.getJson() == null) { return; }

                    // getLayoutPosition gives the row as laid out, header included. For example,
                    // with showHeader set, the third card shows at position 3 and is passed on as
                    // index 2.
                    int position = ItemViewHolder.this.getLayoutPosition();

                    // the header occupies the first position
                    if (showHeader) {
                        position = position - 1;
                    }

                    // The list's own uuid and source url are passed along with the clicked
                    // card's index, title, JSON and sharing flag.
                    GalleryGridFragment detailFragment = GalleryGridFragment.newInstance(uuid, parameter, position, item.getTitle(), item.getJson(), null, item.isSharingAllowed());
                    mainActivity.showFragment(detailFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });
            titleView = view.findViewById(R.id.gallery_item_title);
            descriptionView = view.findViewById(R.id.gallery_item_description);
            imageView = view.findViewById(R.id.gallery_item_image);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ContentCard item;
        TitanImageView headerImage;

        public HeaderViewHolder(LinearLayout view) {
            super(view);
            // The listener does nothing on tap; it only makes the header view clickable.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
            headerImage = view.findViewById(R.id.recycler_header_image);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        ApptitanTextView emptyText;

        public EmptyViewHolder(LinearLayout view) {
            super(view);
            emptyText = view.findViewById(R.id.apptitan_empty_view);
            // The empty-state text takes the app-wide text color from the app theme.
            emptyText.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }
}
