/*
 * Backs a searchable RecyclerView of points of interest built from ScanData rows, with an optional
 * header image, category rows, section titles, item rows and an empty-view row. The constructor
 * copies the visible list and the full list. getItemViewType picks a row kind from position and
 * the row's index value, and onCreateViewHolder inflates the matching layout and holder. Category
 * taps open a further PoiListFragment with the module JSON, and item taps open PoiDetailFragment.
 * ItemFilter matches a query against title, tags and description over allItems, and publishResults
 * replaces the visible rows, re-adding a header or a placeholder before redrawing.
 */
package de.galdebex.app.android.apptitan.app.modules.poi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.poi.fragment.PoiDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.poi.fragment.PoiListFragment;
import de.galdebex.app.android.apptitan.app.modules.scandata.ScanData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private TitanApp app = TitanApp.getInstance();
    /**
     * Lets the inner filter class call notifyDataSetChanged on this adapter.
     */
    private PoiListAdapter self = this;
    private Context context;
    /**
     * Rows shown now; getItemCount, getItemViewType and most binding read this list, and
     * publishResults replaces it.
     */
    private ArrayList<ScanData> items;
    /**
     * Full list the filter always searches; the empty-query path drops index 0 when hasHeader is
     * true.
     */
    private ArrayList<ScanData> allItems;
    /**
     * Last filter result without the header; while it is empty, getItemViewType maps every row to
     * the empty view.
     */
    private ArrayList<ScanData> filteredItems;
    /**
     * Module JSON, used for the header image source and passed on when a category is opened.
     */
    private JSONObject itemJson;
    private Filter filter;
    private int layoutResId;
    private boolean hasHeader;


    /**
     * All three lists are new copies, so later changes to the caller's lists do not reach the
     * adapter; filteredItems starts equal to items, so it is empty only if items is.
     */
    public PoiListAdapter(Context context, int layoutResId, ArrayList<ScanData> items, ArrayList<ScanData> allItems, boolean hasHeader, JSONObject itemJson) {
        this.items = new ArrayList<>(items);
        this.allItems = new ArrayList<>(allItems);
        this.filteredItems = new ArrayList<>(items);
        this.filter = new ItemFilter();
        this.itemJson = itemJson;
        this.context = context;
        this.layoutResId = layoutResId;
        this.hasHeader = hasHeader;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ScanData item;
        TitanImageView headerImage;

        public HeaderViewHolder(LinearLayout layout) {
            super(layout);

            // The header row takes clicks but does nothing with them.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            headerImage = layout.findViewById(R.id.recycler_header_image);
        }

    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ScanData item;
        TitanImageView icon;
        ApptitanTextView title;
        ApptitanIconView highlightIcon;

        public ItemViewHolder(LinearLayout layout) {
            super(layout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanData item = ItemViewHolder.this.item;

                    // The placeholder row has null json, so taps on it are ignored.
                    if(item.getJson() == null) return;

                    // The context is cast to TitanApp, so the adapter must be built with the
                    // application object as its context.
                    TitanApp app = ((TitanApp) context);
                    PoiDetailFragment fragment = PoiDetailFragment.newInstance(item.getTitle(), item);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            title = layout.findViewById(R.id.poi_list_item_title);
            icon = layout.findViewById(R.id.poi_list_icon_image_view);
            highlightIcon = layout.findViewById(R.id.poi_is_highlighted);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ScanData item;
        ApptitanTextView title;
        TitanImageView icon;

        public CategoryViewHolder(LinearLayout layout) {
            super(layout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanData item = CategoryViewHolder.this.item;

                    if(item.getJson() == null) return;

                    TitanApp app = ((TitanApp) context);
                    PoiListFragment fragment;
                    // Opens another PoiListFragment over the same module JSON, titled with the
                    // category and with 1 as its third argument.
                    fragment = PoiListFragment.newInstance(item.getCategoryTitle(), itemJson, 1);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            title = layout.findViewById(R.id.poi_list_item_title);
            icon = layout.findViewById(R.id.poi_list_icon_image_view);
        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        public ScanData item;
        TextView title;

        public SectionViewHolder(LinearLayout layout) {
            super(layout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanData item = SectionViewHolder.this.item;
                }
            });

            title = layout.findViewById(R.id.contact_list_item_section_title);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView emptyText;

        public EmptyViewHolder(LinearLayout layout) {
            super(layout);

            emptyText = layout.findViewById(R.id.apptitan_empty_view);
            // The empty text takes the theme's highlight colour.
            emptyText.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
        }
    }

    private boolean isHeaderPosition(int position) {
        if (hasHeader) {
            if (position == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ItemViewType type;
        ScanData item = items.get(position);
        // count is the row total of a lone placeholder list: one, plus one more when there is a
        // header.
        int count = hasHeader ? 2 : 1;

        // Empty wins over every other kind. With hasHeader and items = [header, placeholder],
        // count is 2 and the null-json row is shown empty; once a filter finds nothing,
        // filteredItems is empty and every position becomes the empty view.
        if ((item.getJson() == null && items.size() == count) || filteredItems.size() == 0) {
            type = ItemViewType.TYPE_EMPTY;

        } else if (isHeaderPosition(position)) {
            type = ItemViewType.TYPE_HEADER;

        } else if (item.getIndex() == 0) {
            type = ItemViewType.TYPE_CATEGORY;

        } else if (item.getIndex() == 2) {
            type = ItemViewType.TYPE_SECTION;

        } else {
            type = ItemViewType.TYPE_ITEM;
        }

        // The ordinal is matched back to a holder in onCreateViewHolder.
        return type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearLayout layout = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_module_poi_list, viewGroup, false);

        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout headerLayout = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_view_header_image, viewGroup, false);

            return new HeaderViewHolder(headerLayout);

        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout emptyLayout = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, viewGroup, false);

            return new EmptyViewHolder(emptyLayout);

        } else if (viewType == ItemViewType.TYPE_SECTION.ordinal()) {
            LinearLayout sectionLayout = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_module_contact_list_section_header, viewGroup, false);

            return new SectionViewHolder(sectionLayout);
        }else if (viewType == ItemViewType.TYPE_CATEGORY.ordinal()) {
            LinearLayout section = (LinearLayout)LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_module_poi_list, viewGroup, false);

            return new CategoryViewHolder(section);
        }

        // Any ordinal not matched above, TYPE_ITEM included, gets an item holder on the default
        // layout.
        return new ItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder)viewHolder;

            // position indexes items, the same list getItemViewType read for this row.
            ScanData item = items.get(position);
            itemHolder.item = item;

            //show highlight icon, if item is highlighted
            if(item.isHighlighted()) {
                itemHolder.highlightIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.highlightIcon.setVisibility(View.GONE);
            }

            itemHolder.icon.setVisibility(View.VISIBLE);
            itemHolder.title.setString(item.getTitle());

            // load thumbnail
            String src = null;
            // A missing or non-object "file" key throws and leaves src null, which hides the icon
            // below.
            try {
                src = item.getJson().getJSONObject("file").optString("src", null);
            } catch (JSONException e) {
                // nothing to do
            }

            final String itemIconResourceUrl = src;

            if (app.isValidString(itemIconResourceUrl)) {
                String maxSizedUrl = ImageSizes.resolveImageUrl(itemIconResourceUrl, ImageScaleMode.THUMBNAIL);
                itemHolder.icon.setUrl(maxSizedUrl).setCircle().load();
                itemHolder.icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
                itemHolder.icon.setVisibility(View.INVISIBLE);
            }

        } else if (viewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder)viewHolder;

            ScanData item = items.get(position);
            categoryHolder.item = item;

            String category = item.getCategoryTitle();

            // The general_category key is shown as the literal label "Allgemein" here, while
            // section rows below take it from a string resource.
            if(category.equals("general_category")) {
                category = "Allgemein";
            }

            categoryHolder.title.setString(category);

            // Category rows never show an icon.
            categoryHolder.icon.setVisibility(View.GONE);


        } else if (viewHolder instanceof SectionViewHolder) {
            SectionViewHolder sectionHolder = (SectionViewHolder)viewHolder;
            ScanData item = items.get(position);
            sectionHolder.item = item;

            String category = item.getCategoryTitle();

            if(category.equals("general_category")) {
                category = context.getString(R.string.contact_general_categoty);
            }

            sectionHolder.title.setText(category);
            sectionHolder.title.setTextColor(app.getAppTheme().getHighlightColor());

        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder)viewHolder;
            // Only position 0 can be a header, so this reads the first entry of allItems.
            ScanData item = allItems.get(position);
            headerHolder.item = item;

            // itemJson is the module's JSON, and the header source lies at
            // meta.header_image.src.
            String src = itemJson.optJSONObject("meta")
                    .optJSONObject("header_image").optString("src");

            if (src != null) {
                headerHolder.headerImage.setVisibility(View.VISIBLE);
                // The URL is resolved for width scaling, and FIT_CENTER shows the whole image
                // inside the view.
                String maxSizedUrl = ImageSizes.resolveImageUrl(src, ImageScaleMode.SCALE_TO_WIDTH);
                headerHolder.headerImage.setUrl(maxSizedUrl)
                        .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .load();
            }
        } else if (viewHolder instanceof EmptyViewHolder) {
            // The empty view has nothing per row to bind.
            EmptyViewHolder emptyHolder = (EmptyViewHolder)viewHolder;
        }
    }


    @Override
    public Filter getFilter() {
        // Returns the ItemFilter made in the constructor, creating one only if the field is null.
        if(filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Matching is case-insensitive because both the query and each field are lowercased;
            // constraint must not be null.
            String filterString = constraint.toString().toLowerCase();

            ArrayList<ScanData> filteredList;
            // An empty query restores every item from allItems, less the header that publishResults adds.
            if(filterString.length() == 0){
                filteredList = new ArrayList<>(allItems.subList(hasHeader ? 1 : 0, allItems.size()));
                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                // A non-empty query scans every entry of allItems, index 0 included even when
                // hasHeader is true.
                filteredList = new ArrayList<>(allItems);
                final ArrayList<ScanData> nlist = new ArrayList<>();
                for (ScanData item : filteredList) {
                    final String title = item.getTitle();
                    final String tags = item.getTags();
                    final String description = item.getDescription();

                    // A row matches when the query is a substring of its title, tags or
                    // description; for example "Park" becomes "park" and matches the title "City
                    // Park".
                    if((title != null && title.toLowerCase().contains(filterString)) || (tags != null && tags.toLowerCase().contains(filterString)) || (description != null && description.toLowerCase().contains(filterString))) {
                        nlist.add(item);

                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers this on the UI thread after performFiltering finishes.
            filteredItems = (ArrayList<ScanData>) results.values;

            // Cleared first so the placeholder branch starts from an empty list.
            items.clear();

            // An empty result becomes one placeholder with null json, which getItemViewType turns into the
            // empty view.
            if (filteredItems == null || filteredItems.size() <= 0) {
                ScanData emptyItem = new ScanData(null, 0);
                items.add(emptyItem);

            } else {
                // items becomes the same list object as filteredItems, so the header inserted
                // below also lands in filteredItems.
                items = filteredItems;

                if (hasHeader) {
                    // The header row is rebuilt from the module JSON with index 0 and put first,
                    // matching isHeaderPosition.
                    ScanData headerItem = new ScanData(itemJson, 0);
                    items.add(0, headerItem);
                }
            }

            // A full refresh, since the row count and every row type may have changed.
            self.notifyDataSetChanged();
        }
    }
}
