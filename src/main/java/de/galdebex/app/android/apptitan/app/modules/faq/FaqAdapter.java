/*
 * Feeds a RecyclerView of FAQ entries held as NewsItem objects, and picks a header, empty,
 * category, section or question row for each position. getItemViewType chooses the row kind from
 * the position and the item's index. onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder fills it from the item or from the adapter's itemJson. Tapping a category
 * row opens a FaqListFragment and tapping a question opens a FaqDetailFragment, both through the
 * main activity with a back stack entry. Searching goes through FaqFilter, which matches against
 * allItems and replaces the displayed list. It then adds the header row back when enabled, or adds
 * one placeholder when nothing matches.
 */
package de.galdebex.app.android.apptitan.app.modules.faq;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.news.item.NewsItem;
import de.galdebex.app.android.apptitan.app.modules.faq.view.FaqDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.faq.view.FaqListFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * ListItems for Faq
 */
public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{

    /**
     * Module JSON shared by all rows. Its "meta" object gives the detail titles and the header
     * image, and the whole object is passed to category fragments and used to build header
     * NewsItems.
     */
    private JSONObject itemJson;
    private TitanApp app;
    private int layoutId;
    private String questionTitle;
    private String answerTitle;
    /**
     * Rows actually shown. getItemCount, getItemViewType and onBindViewHolder read from it, and it
     * may hold the header item at position 0 or a single placeholder with null JSON.
     */
    private ArrayList<NewsItem> items;
    /**
     * Source for every search. The header and placeholder items are never added to it.
     */
    private ArrayList<NewsItem> allItems;
    /**
     * Result of the last search, first seeded from items. While it is empty, every row renders as
     * the empty view.
     */
    private ArrayList<NewsItem> filteredItems;
    private boolean showHeader;
    private Context context;
    private Filter filter;
    /**
     * Lets FaqFilter reach showHeader and notifyDataSetChanged on this adapter.
     */
    private FaqAdapter self;

    /**
     * All three lists are copies, so later changes to the caller's lists do not reach the adapter.
     * itemJson must not be null. The question and answer titles stay null when itemJson has no
     * "meta" object.
     */
    public FaqAdapter(Context context, int layoutId, ArrayList<NewsItem> items, ArrayList<NewsItem> all, boolean showHeader, JSONObject itemJson) {
        app = TitanApp.getInstance();
        self = this;

        this.items = new ArrayList<NewsItem>(items);
        this.allItems   = new ArrayList<NewsItem>(all);
        this.filteredItems   = new ArrayList<NewsItem>(items);
        this.filter = new FaqFilter();
        this.itemJson = itemJson;
        this.context = context;
        this.layoutId = layoutId;
        this.showHeader = showHeader;
        // When showHeader is true, items must be non-empty because its first entry is read. The
        // header is inserted only if that first entry has JSON, so a list holding only a null-JSON
        // item shows no header. The header goes into items only, not into filteredItems.
        if (showHeader && this.items.get(0).getJson() != null) this.items.add(0, new NewsItem(itemJson, 0));

        //
        // set titles
        //

        JSONObject faq_meta = itemJson.optJSONObject("meta");
        if(faq_meta != null) {
            questionTitle = faq_meta.optString("title_question", null);
            answerTitle   = faq_meta.optString("title_answer", null);
        }
    }

    /**
     * Question row. The click handler passes the bound item and the meta question and answer
     * titles to FaqDetailFragment.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView title;
        public NewsItem item;

        public ItemViewHolder(LinearLayout listItem) {
            super(listItem);

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //
                    // skip if item is empty text
                    //

                    NewsItem item = ItemViewHolder.this.item;
                    if(item.getJson() == null)
                        return;

                    //
                    // crete detail fragment
                    //
                    FaqDetailFragment fragment = FaqDetailFragment.newInstance(item.getTitle(), item, questionTitle, answerTitle);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            //assign views to vars
            title = listItem.findViewById(R.id.faq_list_item_title);
        }
    }

    /**
     * Category row. It shares the question layout but opens a nested FAQ list instead of a detail
     * view.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView title;
        public NewsItem item;

        public CategoryViewHolder(LinearLayout categoryItem) {
            super(categoryItem);

            categoryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //
                    // skip if item is empty text
                    //

                    NewsItem item = CategoryViewHolder.this.item;
                    if(item.getJson() == null)
                        return;

                    //
                    // create list fragment
                    //
                    String categoryTitle = item.getCategoryTitle();

                    // Passes the whole itemJson rather than the item's own JSON, together with the
                    // item's category title and the fixed value 1.
                    FaqListFragment fragment = FaqListFragment.newInstance(categoryTitle, itemJson, 1);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            //assign views to vars
            title = categoryItem.findViewById(R.id.faq_list_item_title);
        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        public NewsItem item;

        public SectionViewHolder(LinearLayout sectionItem) {
            super(sectionItem);

            sectionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsItem item = SectionViewHolder.this.item;
                }
            });

            //assign views to vars
            title = sectionItem.findViewById(R.id.contact_list_item_section_title);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TitanImageView image;
        public NewsItem item;

        public HeaderViewHolder(LinearLayout listItem) {
            super(listItem);

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            //assign views to vars
            image = listItem.findViewById(R.id.recycler_header_image);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView emptyLabel;

        public EmptyViewHolder(LinearLayout listItem) {
            super(listItem);

            emptyLabel = listItem.findViewById(R.id.apptitan_empty_view);
            // The color is set once, at creation. A recycled holder keeps the theme color that
            // applied when it was created.
            emptyLabel.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Branches on the holder class that onCreateViewHolder built for this position. Each
        // branch except the empty one reads items at the same position, so items must not change
        // between getItemViewType and binding without a notify call.
        if(viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
            NewsItem item = items.get(position);
            itemHolder.item = item;

            String title = "";

            // A null title is shown as empty text.
            if(item.getTitle() != null)
                title = item.getTitle();

            itemHolder.title.setString(title);

        } else if(viewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) viewHolder;
            NewsItem item = items.get(position);
            categoryHolder.item = item;

            // The category title must not be null here. The key "general_category" is replaced by
            // a localized string.
            String title = item.getCategoryTitle();

            if(title.equals("general_category")) {
                title = context.getString(R.string.contact_general_categoty);
            }

            categoryHolder.title.setString(title);

        } else if(viewHolder instanceof SectionViewHolder) {
            SectionViewHolder sectionHolder = (SectionViewHolder) viewHolder;
            NewsItem item = items.get(position);
            sectionHolder.item = item;

            // Section rows use the same title rule as category rows but set plain TextView text.
            String title = item.getCategoryTitle();

            if(title.equals("general_category")) {
                title = context.getString(R.string.contact_general_categoty);
            }

            sectionHolder.title.setText(title);

        } else if(viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            NewsItem item = items.get(position);
            headerHolder.item = item;
            // Requires itemJson to have a "meta" object containing a "header_image" object. The
            // "src" value is turned into a full URL by FileProxy using the app config.
            String src = itemJson.optJSONObject("meta").optJSONObject("header_image").optString("src");
            headerHolder.image.setUrl(FileProxy.buildUrl(app.getConfig(), src)).load();
        } else if(viewHolder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) viewHolder;
        }
    }

    /**
     * Category and question rows share one layout but get different holders, and so different
     * click actions. Any type not matched here, including TYPE_ITEM, becomes a question row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_view_header_image, viewGroup, false);
            HeaderViewHolder myViewHolder = new HeaderViewHolder(view);

            return myViewHolder;
        } else if(viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, viewGroup, false);

            EmptyViewHolder myViewHolder = new EmptyViewHolder(view);

            return myViewHolder;
        } else if(viewType == ItemViewType.TYPE_SECTION.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_module_contact_list_section_header, viewGroup, false);
            SectionViewHolder myViewHolder = new SectionViewHolder(view);

            return myViewHolder;
        } else if(viewType == ItemViewType.TYPE_CATEGORY.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_module_faq_list, viewGroup, false);
            CategoryViewHolder myViewHolder = new CategoryViewHolder(view);

            return myViewHolder;
        }

        LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_module_faq_list, viewGroup, false);
        ItemViewHolder myViewHolder = new ItemViewHolder(view);

        return myViewHolder;
    }

    /**
     * The header can only sit at position 0, and only when showHeader was set in the constructor.
     */
    private boolean isHeaderPosition(int position) {
        if(this.showHeader == false)
            return false;

        return position == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        NewsItem item = items.get(position);

        // This check runs before the header test. If the only row has null JSON, or the last
        // search returned nothing, the position renders as the empty view, even at position 0.
        // After a search with no matches, items holds one placeholder and filteredItems is empty,
        // so position 0 gives TYPE_EMPTY.
        if((item.getJson() == null && items.size() == 1) || filteredItems.size() == 0)
            return ItemViewType.TYPE_EMPTY.ordinal();

        if(isHeaderPosition(position))
            return ItemViewType.TYPE_HEADER.ordinal();

        // Index 0 marks a category and index 2 a section; any other index is a question. The
        // header item also has index 0 but is caught by the check above.
        if(item.getIndex() == 0)
            return ItemViewType.TYPE_CATEGORY.ordinal();

        if(item.getIndex() == 2)
            return ItemViewType.TYPE_SECTION.ordinal();

        return ItemViewType.TYPE_ITEM.ordinal();
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new FaqFilter();
        }
        return filter;
    }

    private class FaqFilter extends Filter
    {
        /**
         * Android runs this off the main thread, so it only reads allItems and builds new lists.
         * The shown list is changed later, in publishResults on the main thread. Matching is a
         * case-insensitive substring test on the title first, then on the description, and each
         * item is added at most once, in allItems order. The query "tax" matches an item titled
         * "Tax Forms" through its lowercased title. The constraint must not be null, because
         * toString is called on it first.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            String prefix = constraint.toString().toLowerCase();

            if (prefix == null || prefix.length() == 0) {
                // An empty query restores a full copy of allItems.
                ArrayList<NewsItem> list = new ArrayList<NewsItem>(allItems);
                filterResults.values = list;
                filterResults.count = list.size();

            }else{
                ArrayList<NewsItem> list = new ArrayList<NewsItem>(allItems);
                ArrayList<NewsItem> nSuggestion = new ArrayList<NewsItem>();

                for(NewsItem Item : list){
                    String title = Item.getTitle();
                    String description = Item.getDescription();

                    if(title != null && title.toLowerCase().contains(prefix))
                        nSuggestion.add(Item);

                    else if(description != null && description.toLowerCase().contains(prefix))
                        nSuggestion.add(Item);
                }

                filterResults.values = nSuggestion;
                filterResults.count = nSuggestion.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
                // items is cleared and then replaced by the result list itself. From here on,
                // items and filteredItems are the same list object, so the header inserted next
                // also appears in filteredItems.
                filteredItems = (ArrayList<NewsItem>) results.values;

                items.clear();

                if (filteredItems != null && filteredItems.size() > 0) {
                        items = filteredItems;

                        //
                        // add header if enabled
                        //

                        if(self.showHeader)
                            items.add(0, new NewsItem(itemJson, 0));
                    } else {
                        // With no match, one null-JSON placeholder makes getItemCount return 1.
                        // getItemViewType shows it as the empty view because filteredItems is
                        // empty, and both click handlers ignore it.
                        items.add(new NewsItem(null, 0));
                    }

                    // Uses a full refresh, since the row count and row types may all have changed.
                    self.notifyDataSetChanged();
                }
    }
}
