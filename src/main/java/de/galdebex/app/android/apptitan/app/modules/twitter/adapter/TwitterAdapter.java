/*
 * Feeds a RecyclerView from a copied list of tweets, using three row kinds: an optional header
 * image, a placeholder shown when there are no tweets, and ordinary tweet rows. getItemViewType
 * picks the kind from the position and the tweet's JSON. onCreateViewHolder inflates the matching
 * layout. onBindViewHolder fills each row according to its holder class. The header is itself an
 * entry in the list, so with showHeader the caller's list must begin with a tweet whose JSON
 * carries "header_image". Taps on links open the tweet's expanded or media URL through
 * ExternalServices from the main activity.
 */
package de.galdebex.app.android.apptitan.app.modules.twitter.adapter;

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
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.twitter.model.TwitterTweet;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing tweets, with an optional header image on top and an empty view for when there are no tweets.
 */
public class TwitterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private int layoutResId;

    private ArrayList<TwitterTweet> items;
    private boolean showHeader;

    private TitanApp app;

    public TwitterAdapter(Context context, int layoutResId, List<TwitterTweet> items, boolean showHeader) {
        // Copied, so later changes to the caller's list do not alter what the adapter reports.
        this.items = new ArrayList<TwitterTweet>(items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;

        app = TitanApp.getInstance();
    }

    /**
     * Only position 0 can be the header, and only when showHeader is set.
     */
    private boolean isHeaderPosition(int pos) {
        if (!this.showHeader) return false;

        return pos == 0;
    }

    @Override
    public int getItemCount() {
        // The count includes the header entry, because the header is stored in items like any
        // tweet.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        TwitterTweet twitterTweet = items.get(position);

        ItemViewType itemViewType;
        // The empty row is a tweet without JSON when it is the only entry besides an optional
        // header. For example, with showHeader and items [header, placeholder] the size is 2, so
        // position 1 becomes TYPE_EMPTY. Without a header a single placeholder at position 0 is
        // TYPE_EMPTY. This test runs before the header check.
        int itemNumberCondition = this.showHeader ? 2 : 1;
        if (twitterTweet.getTweetJson() == null && items.size() == itemNumberCondition) {
            itemViewType = ItemViewType.TYPE_EMPTY;
        } else if ((isHeaderPosition(position))) {
            itemViewType = ItemViewType.TYPE_HEADER;
        } else {
            itemViewType = ItemViewType.TYPE_ITEM;
        }

        // The enum's ordinal serves as the int view type and is compared back against ordinals in
        // onCreateViewHolder.
        return itemViewType.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the ui layout
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);

        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout headergraphic = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_header_image, parent, false);
            return new HeaderViewHolder(headergraphic);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout emptyMessage = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, parent, false);

            return new EmptyViewHolder(emptyMessage);
        } else {
            return new ItemViewHolder(layout);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is chosen by the holder's class, which follows the view type chosen in
        // getItemViewType.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            TwitterTweet twitterTweet = items.get(position);
            // Stored on the holder so its click handlers act on the tweet currently bound to it.
            itemViewHolder.item = twitterTweet;

            // choose to set them all to visible, if there is data for this computed view, otherwise on gone

            if (twitterTweet.getProfileImageUrl() != null) {
                // Holders are recycled, so every view is set either VISIBLE or GONE on each bind;
                // otherwise a previous tweet's state would stay on screen.
                itemViewHolder.profileImageView.setVisibility(View.VISIBLE);
                itemViewHolder.profileImageView.setUrl(twitterTweet.getProfileImageUrl()).setCircle().load();
            } else {
                itemViewHolder.profileImageView.setVisibility(View.GONE);
            }

            if (twitterTweet.getUserName() != null) {
                itemViewHolder.authorView.setVisibility(View.VISIBLE);
                itemViewHolder.authorView.setString(twitterTweet.getUserName());
            } else {
                itemViewHolder.authorView.setVisibility(View.GONE);
            }

            if (twitterTweet.isRetweet()) {
                String retweetedBy = context.getString(R.string.twitter_module_retweeted_by);
                // Shows the localized "retweeted by" text, a space, then the retweeter's name.
                itemViewHolder.channelOwnerView.setText(retweetedBy + " " + twitterTweet.getRetweeterName());
                itemViewHolder.retweetContainer.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.retweetContainer.setVisibility(View.GONE);
            }

            if (twitterTweet.getTimeAgo() != null) {
                itemViewHolder.dateView.setVisibility(View.VISIBLE);
                itemViewHolder.dateView.setString(twitterTweet.getTimeAgo());
            } else {
                itemViewHolder.dateView.setVisibility(View.GONE);
            }

            String text = twitterTweet.getText();
            if (text != null) {
                itemViewHolder.descriptionView.setVisibility(View.VISIBLE);
                itemViewHolder.descriptionView.setString(text);
            } else {
                itemViewHolder.descriptionView.setVisibility(View.GONE);
            }

            // A final local for the click handlers; it is the same tweet that was just stored on
            // the holder.
            final TwitterTweet item = itemViewHolder.item;
            if (twitterTweet.getDisplayUrl() != null) {
                itemViewHolder.linkView.setVisibility(View.VISIBLE);
                // The shortened display URL is what the user sees; a tap opens the expanded URL
                // instead.
                itemViewHolder.linkView.setString(twitterTweet.getDisplayUrl());
                itemViewHolder.linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExternalServices externalService = new ExternalServices();
                        externalService.openWebsite(app.getMainActivity(), item.getExpandedUrl());
                    }
                });
            } else {
                itemViewHolder.linkView.setVisibility(View.GONE);
            }

            if (twitterTweet.getMediaImageUrl() != null) {
                // Tapping the media link text opens the media link, not the image URL loaded into
                // the view.
                itemViewHolder.imageLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExternalServices externalService = new ExternalServices();
                        externalService.openWebsite(app.getMainActivity(), item.getMediaLink());
                    }
                });

                itemViewHolder.imageView.setUrl(twitterTweet.getMediaImageUrl()).load();
                itemViewHolder.imageLinkView.setString(twitterTweet.getMediaDisplayUrl());
                itemViewHolder.imageLinkView.setVisibility(View.VISIBLE);
                itemViewHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.imageLinkView.setVisibility(View.GONE);
            }

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.item = items.get(position);

            // The header row's image comes from the "header_image" object in that entry's tweet
            // JSON; its src is resolved to a URL scaled to the view width.
            JSONObject headerImageJson = headerViewHolder.item.getTweetJson().optJSONObject("header_image");
            String src = headerImageJson.optString("src");
            if (src != null) {
                headerViewHolder.headerImage.setVisibility(View.VISIBLE);
                String url = ImageSizes.resolveImageUrl(src, ImageScaleMode.SCALE_TO_WIDTH);
                headerViewHolder.headerImage.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
            }
        } else if (holder instanceof EmptyViewHolder) {
            // The empty row needs no data; its text colour is already set in its constructor.
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        }
    }

    /**
     * The view shown when there are no tweets to display.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Text view of the placeholder layout, coloured with the theme's font colour.
         */
        ApptitanTextView emptyView;

        public EmptyViewHolder(LinearLayout layout) {
            super(layout);
            // The colour comes from the app theme and is set once per holder, since the
            // empty view has nothing to bind.
            emptyView = layout.findViewById(R.id.apptitan_empty_view);

            // set the color of the empty message
            int txtColor = TitanApp.getInstance().getAppTheme().getFontColor();
            emptyView.setTextColor(txtColor);
        }
    }


    /**
     * Class for a ViewHolder to display a single tweet, which includes all responsive elements.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * All views are looked up once in the constructor and reused on every bind.
         */
        TitanImageView imageView;
        TitanImageView profileImageView;
        ApptitanTextView authorView;
        ApptitanTextView dateView;
        ApptitanTextView descriptionView;
        ApptitanTextView linkView;
        ApptitanTextView imageLinkView;

        // items only for retweet
        ApptitanTextView channelOwnerView;
        /**
         * Shown only for retweets, with channelOwnerView inside it naming the retweeter.
         */
        LinearLayout retweetContainer;

        /**
         * Set by onBindViewHolder; the row click handler reads it.
         */
        public TwitterTweet item;

        public ItemViewHolder(LinearLayout layout) {
            super(layout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (item.getTweetJson() == null) return;
                }
            });

            imageView = layout.findViewById(R.id.twitter_image_image_view);
            profileImageView = layout.findViewById(R.id.twitter_profile_image_view);
            authorView = layout.findViewById(R.id.twitter_item_author);
            dateView = layout.findViewById(R.id.twitter_item_date);
            descriptionView = layout.findViewById(R.id.twitter_item_description);
            linkView = layout.findViewById(R.id.twitter_item_link);
            imageLinkView = layout.findViewById(R.id.twitter_item_image_link);

            retweetContainer = layout.findViewById(R.id.twitter_retweeted_container);
            channelOwnerView = layout.findViewById(R.id.twitter_channel_owner);
        }
    }

    /**
     * Class for the viewholder extra term "header" to set an image on top of the recycler view
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder to the list entry at the header position.
         */
        public TwitterTweet item;
        TitanImageView headerImage;

        public HeaderViewHolder(LinearLayout layout) {
            super(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Made visible and loaded in onBindViewHolder.
            headerImage = layout.findViewById(R.id.recycler_header_image);
        }
    }

}
