/*
 * Feeds a RecyclerView with EventData entries and picks one of three rows for each position: a
 * plain event row, a section header row or an empty-list placeholder. getItemViewType chooses the
 * type from the entry. onCreateViewHolder inflates the matching layout and holder.
 * onBindViewHolder fills in the title, date range and thumbnail, and hides any view whose value is
 * null. Tapping a plain row opens EventDetailFragment through the app's main activity, but only
 * when the event JSON holds a start-time object.
 */
package de.galdebex.app.android.apptitan.app.modules.event.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.event.fragment.EventDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.event.EventData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.List;

import org.json.JSONObject;

/**
 * custom data adapter for events
 * used in recycler view
 */
@SuppressWarnings("unused")
public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's list itself, not a copy. Adapter positions index straight into it for
     * the item count, the view type and every bind.
     */
    private List<EventData> events;
    private Context context;
    /**
     * The app singleton is fetched once, when the adapter is built. Section binds use it for the
     * theme font colour, and the row click listener uses it to reach the main activity.
     */
    private TitanApp titanApp = TitanApp.getInstance();

    public EventListAdapter(Context context, int layoutId, List<EventData> dataObjects) {
        this.context = context;
        this.events = dataObjects;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        EventData object = events.get(position);
        ItemViewType viewType = ItemViewType.TYPE_ITEM;

        // A null-JSON entry becomes the empty view only when it is the sole entry. Section header
        // entries become section rows and everything else a plain item.
        if (object.getJson() == null && events.size() == 1) {
            viewType = ItemViewType.TYPE_EMPTY;
        } else if (object.isSectionHeader()) {
            viewType = ItemViewType.TYPE_SECTION;
        }

        // onCreateViewHolder compares against this ordinal, so the order of the ItemViewType
        // constants is what ties the two methods together.
        return viewType.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_module_event_list, parent, false);
        RecyclerView.ViewHolder viewHolder;

        // bind viewholder by type
        if (viewType == ItemViewType.TYPE_ITEM.ordinal()) {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_module_event_list, parent, false);
            viewHolder = new ItemViewHolder(itemView);
        } else if (viewType == ItemViewType.TYPE_SECTION.ordinal()) {
            LinearLayout sectionView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_module_event_list_section_header, parent, false);
            viewHolder = new SectionViewHolder(sectionView);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout emptyView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_titan_empty_view, parent, false);
            viewHolder = new EmptyViewHolder(emptyView);
        } else {
            // Any other ordinal falls back to a plain item holder built on the row layout inflated
            // at the top.
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            EventData item = events.get(position);
            // The holder keeps the bound event, so after recycling its click listener opens the
            // event the row shows now, not an earlier one.
            itemHolder.event = item;

            // show title
            if (item.getTitle() != null) {
                // Both branches set visibility because holders are reused. A title hidden for one
                // event must be made visible again when the holder is rebound to another.
                itemHolder.titleView.setVisibility(View.VISIBLE);
                itemHolder.titleView.setString(item.getTitle());
            } else {
                itemHolder.titleView.setVisibility(View.GONE);
            }

            // show date
            if (item.formatDateRange(false) != null) {
                itemHolder.dateView.setVisibility(View.VISIBLE);
                itemHolder.dateView.setString(item.formatDateRange(false));
            } else {
                itemHolder.dateView.setVisibility(View.GONE);
            }

            // show image
            if (item.getFileId() != null) {
                ImageScaleMode size = ImageScaleMode.THUMBNAIL;
                // The list row always asks ImageSizes for the thumbnail size of the file id. The
                // detail screen asks for a width-scaled image instead.
                String imgUrl = ImageSizes.resolveImageUrl(item.getFileId(), size);
                itemHolder.imageView.setUrl(imgUrl).load();
                itemHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                // Hiding the image keeps a recycled row from showing the previous event's picture.
                itemHolder.imageView.setVisibility(View.GONE);
            }
        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            EventData item = events.get(position);

            // show title
            if (item.getTitle() != null) {
                sectionHolder.titleView.setVisibility(View.VISIBLE);
                sectionHolder.titleView.setText(item.getTitle());
                // The section title colour is taken from the app theme on every bind.
                sectionHolder.titleView.setTextColor(titanApp.getAppTheme().getFontColor());
            } else {
                sectionHolder.titleView.setVisibility(View.GONE);
            }
        } else if (holder instanceof EmptyViewHolder) {
            // The empty holder has no data to bind. Its text colour is already set in its
            // constructor.
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
        }
    }

    /**
     * ViewHolder to bind the EmptyViewHolder with adapter data
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        /**
         * This is the placeholder text inside viewholder_titan_empty_view. It is shown when the
         * list holds only the placeholder entry.
         */
        ApptitanTextView emptyView;

        public EmptyViewHolder(LinearLayout view) {
            super(view);
            emptyView = view.findViewById(R.id.apptitan_empty_view);
            // The empty text uses the app theme's font colour.
            emptyView.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }

    /**
     * ViewHolder to bind the SectionViewHolder with adapter data
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView titleView;

        public SectionViewHolder(LinearLayout view) {
            super(view);
            layout = view;
            titleView = view.findViewById(R.id.event_list_item_section_title);
        }
    }

    /**
     * ViewHolder to bind the ItemViewHolder with adapter data
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Written on every bind and read by the click listener. It is null until the holder is
         * bound for the first time.
         */
        public EventData event;
        LinearLayout itemLayout;
        ApptitanTextView titleView;
        ApptitanTextView dateView;
        TitanImageView imageView;

        public ItemViewHolder(LinearLayout view) {
            super(view);

            // implement onClick listener on holder itemview to get access to its event
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open module detail fragment
                    EventData event = ItemViewHolder.this.event;
                    JSONObject jsonEvent = null;
                    // optJSONObject yields null when a key is missing or is not an object. An
                    // event with neither time_from nor appointment_from therefore does nothing
                    // when tapped.
                    JSONObject timeAndDate = event.getJson().optJSONObject("time_from");
                    JSONObject timeAndDateLegacy = event.getJson().optJSONObject("appointment_from");
                    // use time_from, or appointment_from if time_from is null
                    if (timeAndDate != null) {
                        jsonEvent = timeAndDate;
                    } else if (timeAndDateLegacy != null) {
                        jsonEvent = timeAndDateLegacy;
                    }

                    if (jsonEvent != null) {
                        // The event title, also shown as the row title, becomes the detail fragment's
                        // title.
                        EventDetailFragment fragment = EventDetailFragment.newInstance(event.getTitle(), event);
                        titanApp.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                    }
                }
            });

            itemLayout = view;
            titleView = view.findViewById(R.id.event_list_item_title);
            dateView = view.findViewById(R.id.event_list_item_date);
            imageView = view.findViewById(R.id.event_list_item_image);
        }
    }
}
