/*
 * Drives a RecyclerView of contacts that mixes header, category, section, contact and empty rows,
 * with live name search. items is the list shown. getItemViewType maps each position to an
 * ItemViewType ordinal, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills the holder by its class. ItemFilter searches unfilteredItems, then publishResults swaps in
 * the matches, puts the header entry back at index 0 when showHeader is set, and falls back to a
 * single placeholder when nothing matches. Row taps open a contact detail or a category list
 * through the main activity.
 */
package de.galdebex.app.android.apptitan.app.modules.contact.adapter;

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
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.contact.detail.ContactDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.contact.detail.ContactListFragment;
import de.galdebex.app.android.apptitan.app.modules.contact.model.ContactItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.ArrayList;

import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    private Filter filter;
    /**
     * Last filter result; getItemViewType reports the empty view while it holds no entries.
     */
    private ArrayList<ContactItem> filteredItems;
    /**
     * Searchable set: the full data set without the header entry, so a search never matches the
     * header.
     */
    private ArrayList<ContactItem> unfilteredItems;
    /**
     * Rows currently displayed; publishResults replaces and mutates this list.
     */
    private ArrayList<ContactItem> items;

    private int itemLayoutRes;
    private Context context;

    /**
     * Source of the header image and passed on to category lists.
     */
    private JSONObject headerJson;
    private boolean showHeader;

    /**
     * Gives ItemFilter a reference to the adapter; it points to the same object as
     * ListAdapter.this.
     */
    private ListAdapter self = this;

    public ListAdapter(Context context, int itemLayoutRes, ArrayList<ContactItem> items, ArrayList<ContactItem> completeDataSet, boolean showHeader, JSONObject headerJson)
    {
        super();
        // Copies the list so clearing and inserting in publishResults leave the caller's list
        // untouched.
        this.items = new ArrayList<ContactItem>(items);

        // With a header, completeDataSet must hold at least one element, because index 0 is
        // dropped as the header entry.
        this.unfilteredItems = new ArrayList<>(showHeader ? completeDataSet.subList(1, completeDataSet.size()) : completeDataSet);
        this.filteredItems = new ArrayList<>(items);

        this.filter = new ItemFilter();

        this.headerJson = headerJson;

        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
        this.showHeader = showHeader;
    }

    private boolean isHeaderPosition(int position){
        if(!showHeader) return false;

        return position == 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        ContactItem item = items.get(position);
        // Number of rows when only the placeholder remains: header plus placeholder, or the
        // placeholder alone. For example, with showHeader set and items [header, placeholder with
        // null JSON], the size is 2 and every row maps to the empty view. Any row also maps to the
        // empty view while filteredItems is empty. Otherwise position 0 with a header is the
        // header, type 0 is a category, type 2 a section, and anything else a contact.
        int headerOffset = showHeader ? 2 : 1;

        // type 0 marks a category, type 2 a section
        return ((item.getJson() == null && this.items.size() == headerOffset || this.filteredItems.size() == 0 )? ItemViewType.TYPE_EMPTY :
        (isHeaderPosition(position)
            ? ItemViewType.TYPE_HEADER
            : (item.getType() == 0 ? ItemViewType.TYPE_CATEGORY : (item.getType() == 2 ? ItemViewType.TYPE_SECTION : ItemViewType.TYPE_ITEM)))).ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;

        // Only the plain item branch uses this view. Every layout root inflated in this method
        // must be a LinearLayout for the casts to succeed.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);

        if(viewType == ItemViewType.TYPE_HEADER.ordinal())
        {
            LinearLayout headerView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_header_image, parent, false);

            viewHolder = new HeaderViewHolder(headerView);
        }
        else if(viewType == ItemViewType.TYPE_EMPTY.ordinal())
        {
            LinearLayout emptyView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, parent, false);

            viewHolder = new EmptyViewHolder(emptyView);
        }
        else if(viewType == ItemViewType.TYPE_SECTION.ordinal())
        {
            LinearLayout sectionView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_contact_list_section_header, parent, false);

            viewHolder = new SectionViewHolder(sectionView);
        }
        else if(viewType == ItemViewType.TYPE_CATEGORY.ordinal())
        {
            // Categories reuse the item layout, so both holders find the same title and icon ids.
            LinearLayout categoryView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(this.itemLayoutRes, parent, false);

            viewHolder = new CategoryViewHolder(categoryView);
        }
        else
        {
            viewHolder = new ItemViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        // ITEM_VIEW
        if (holder instanceof ListAdapter.ItemViewHolder)
        {
            ItemViewHolder singleItemHolder = (ListAdapter.ItemViewHolder) holder;

            ContactItem contactItem = this.items.get(position);
            singleItemHolder.item = contactItem;

            // Builds "title first last" from the parts that are present. For example, "Dr", "Anna"
            // and "Berg" give "Dr Anna Berg".
            String name = "";

            if(contactItem.getTitle() != null){
                name = contactItem.getTitle();
            }
            if(contactItem.getFirstName() != null)
            {
                name += " " + contactItem.getFirstName();
            }

            if(contactItem.getLastName() != null)
            {
                name += " " +  contactItem.getLastName() ;
            }

            // The title view is left unchanged when no name part is present.
            if(!name.equals("") && singleItemHolder.titleView !=null ) singleItemHolder.titleView.setString(name);
            singleItemHolder.iconView.setVisibility(View.VISIBLE);

            String imageSrc = contactItem.getImageSource();

            // Images are resolved at thumbnail size and shown as circles; contacts without a
            // source get the bundled default avatar.
            if(imageSrc !=null)
            {
                String imageUrl = ImageSizes.resolveImageUrl(imageSrc, ImageScaleMode.THUMBNAIL);
                singleItemHolder.iconView.setUrl(imageUrl).setCircle().load();
            }
            else
            {
                singleItemHolder.iconView.setResourceId(R.drawable.avatar_default).setCircle().load();
            }
        }
        // CATEGORY_VIEW
        else if (holder instanceof ListAdapter.CategoryViewHolder)
        {
            CategoryViewHolder singleItemholder = (CategoryViewHolder) holder;
            singleItemholder.item = this.items.get(position);
            String categoryTitle = singleItemholder.item.getCategoryTitle();

            // This key stands for the default category and is replaced by the localized label.
            // categoryTitle must be non-null, because equals is called on it.
            String bundelledString = "general_category";

            if(categoryTitle.equals(bundelledString))
            {
                categoryTitle = this.context.getString(R.string.contact_general_categoty);
            }

            singleItemholder.titleView.setString(categoryTitle);
            // Category rows reuse the contact layout but hide its icon.
            singleItemholder.iconView.setVisibility(View.GONE);
        }
        // SECTION_VIEW
        else if (holder instanceof ListAdapter.SectionViewHolder)
        {
            SectionViewHolder singleItemholder = (SectionViewHolder) holder;
            ContactItem contactItem =  this.items.get(position);
            singleItemholder.item = contactItem;
            String categoryTitle = singleItemholder.item.getCategoryTitle();

            String bundelledString = "general_category";

            if(categoryTitle.equals(bundelledString))
            {
                categoryTitle = this.context.getString(R.string.contact_general_categoty);
            }

            singleItemholder.titleView.setText(categoryTitle);
            // Section titles take the theme highlight colour on every bind.
            singleItemholder.titleView.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
        }
        // HEADER_VIEW
        else if (holder instanceof ListAdapter.HeaderViewHolder)
        {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Reads unfilteredItems at the adapter position rather than items.
            headerViewHolder.item = this.unfilteredItems.get(position);

            // Expects headerJson to hold meta.header_image.src; the URL is built through FileProxy
            // from the app config.
            JSONObject metaJson = headerJson.optJSONObject("meta");
            JSONObject imageSourceJson = metaJson.optJSONObject("header_image");

            String source = imageSourceJson.optString("src");

            if(source != null)
            {
                String url = FileProxy.buildUrl(TitanApp.getInstance().getConfig(), source);
                headerViewHolder.headerImage.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
                headerViewHolder.headerImage.setVisibility(View.VISIBLE);
            }
        }
        // EMPTY_VIEW
        else if (holder instanceof ListAdapter.EmptyViewHolder)
        {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
        }
    }

    @Override
    public Filter getFilter()
    {
        // The constructor already creates the filter, so this branch runs only if the field was
        // cleared.
        if(filter == null)
        {
            filter = new ItemFilter();
        }

        return filter;
    }

    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence filterString)
        {
            FilterResults results = new FilterResults();

            // Lower-cases the query so matching ignores case.
            String searchString = filterString.toString().toLowerCase();

            if (searchString != null &&  !(searchString.length() == 0))
            {
                // Copies the shared list before iterating, because this method runs on the
                // filter's worker thread.
                ArrayList<ContactItem> localUnfliteredList = new ArrayList<>(unfilteredItems);

                ArrayList<ContactItem> nItemsList = new ArrayList<>();

                for (ContactItem contactItem : localUnfliteredList )
                {
                    String firstName = contactItem.getFirstName();
                    String lastName = contactItem.getLastName();

                    // Matches a case-insensitive substring of the first or last name only. Entries
                    // with neither name, such as categories, drop out of any non-empty search.
                    if ((firstName != null &&  firstName.toLowerCase().contains(searchString)) || (lastName != null && lastName.toLowerCase().contains(searchString)))
                    {
                        nItemsList.add(contactItem);
                    }
                }

                results.values = nItemsList;
                results.count = nItemsList.size();
            }
            else
            {
                // An empty query returns a copy of the whole searchable set, including categories
                // and sections.
                ArrayList<ContactItem> localUnfliteredList = new ArrayList<>(unfilteredItems);
                results.values = localUnfliteredList;
                results.count = localUnfliteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
             // Runs on the UI thread.
             self.filteredItems = (ArrayList<ContactItem>)results.values;

            // Clears the list that is currently displayed before it is replaced.
            items.clear();

            if(filteredItems != null && filteredItems.size() > 0)
            {
                // The result list itself becomes the displayed list and is mutated by the header
                // insert below.
                items = filteredItems;

                if(showHeader)
                {
                    // Puts the header back at position 0 so that isHeaderPosition stays valid. For
                    // example, 3 matches with a header give 4 rows.
                    items.add(0, new ContactItem(headerJson, 0));
                }
            }
            else
            {
                // Placeholder with null JSON; getItemViewType maps it to the empty view, and click
                // handlers ignore it.
                items.add(new ContactItem(null, 0));
            }

           // Rebinds every row, since the row count and the view types may both change.
           self.notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ApptitanTextView titleView;
        TitanImageView iconView;
        public ContactItem item;

        public ItemViewHolder(LinearLayout v)
        {
            super(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ContactItem item = ItemViewHolder.this.item;

                    // Ignores taps on the placeholder and on any item without JSON.
                    if(item.getJson() == null) return;

                    // The cast requires the context given to the adapter to be the TitanApp
                    // instance.
                    TitanApp app = (TitanApp)ListAdapter.this.context;
                    // Opens the detail screen titled with the full name and adds it to the back
                    // stack.
                    ContactDetailFragment fragment = ContactDetailFragment.newInstance(item.getFullName(), item);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            titleView = v.findViewById(R.id.contact_list_item_title);
            iconView = v.findViewById(R.id.contact_list_icon_image_view);

        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder
    {
        ApptitanTextView titleView;
        public ContactItem item;
        TitanImageView iconView;


        public CategoryViewHolder(LinearLayout v)
        {
            super(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ContactItem item = CategoryViewHolder.this.item;

                    if(item.getJson() == null) return;

                    TitanApp app = (TitanApp)ListAdapter.this.context;
                    // Opens a contact list for the tapped category, passing on the header JSON.
                    ContactListFragment fragment = ContactListFragment.newInstance(item.getCategoryTitle(), headerJson, 1, true);
                    app.getMainActivity().showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                }
            });

            titleView = v.findViewById(R.id.contact_list_item_title);
            iconView = v.findViewById(R.id.contact_list_icon_image_view);

        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        public ContactItem item;


        public SectionViewHolder(LinearLayout v)
        {
            super(v);

            // Section rows accept taps without navigating anywhere.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ContactItem item = SectionViewHolder.this.item;
                }
            });

            titleView = v.findViewById(R.id.contact_list_item_section_title);

        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        TitanImageView headerImage;
        public ContactItem item;

        public HeaderViewHolder(LinearLayout v)
        {
            super(v);

            // Header taps trigger no action.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                }
            });

            headerImage = v.findViewById(R.id.recycler_header_image);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        ApptitanTextView emptyView;

        public EmptyViewHolder(LinearLayout v)
        {
            super(v);

            emptyView = v.findViewById(R.id.apptitan_empty_view);
            // Tints the empty-state text once, when the holder is created.
            emptyView.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
        }
    }
}
