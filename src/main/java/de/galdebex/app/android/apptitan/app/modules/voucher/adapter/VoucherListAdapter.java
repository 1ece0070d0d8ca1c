package de.galdebex.app.android.apptitan.app.modules.voucher.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;
import de.galdebex.app.android.apptitan.app.modules.voucher.viewholder.VoucherHeaderViewHolder;
import de.galdebex.app.android.apptitan.app.modules.voucher.viewholder.VoucherViewHolder;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.util.List;

/**
 * Creates or binds list items for the list of vouchers.
 */
public class VoucherListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * With a header, items[0] is the header item.
     */
    private List<VoucherItem> items;
    private boolean hasHeader;

    public VoucherListAdapter(List<VoucherItem> items, boolean hasHeader)
    {
        this.items = items;
        this.hasHeader = hasHeader;
    }

    /**
     * Checks if the list has header image and returns true if current position is zero.
     * Returns false if the list has no header.
     *
     * @param position Position of the item to be checked
     * @return Returns true if the item in provided position is header.
     */
    private boolean isHeaderPosition(int position)
    {
        if (!hasHeader)
        {
            return false;
        }

        return position == 0;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        VoucherItem item = items.get(position);
        int retVal;

        // if the list has header image, the minimum items count changes to 2 (header image and empty item, or
        // header image and an item). If not this value is 1
        int minimumItemsCount = (hasHeader) ? 2 : 1;
        // The empty check comes before the header check. The empty view is used only when the item
        // has no JSON and the list holds just the minimum count, i.e. the empty item alone or the
        // header plus it.
        if ((item.getJson() == null) && (items.size() == minimumItemsCount))
        {
            retVal = ItemViewType.TYPE_EMPTY.ordinal();
        } else if (isHeaderPosition(position))
        {
            retVal = ItemViewType.TYPE_HEADER.ordinal();
        } else
        {
            retVal = ItemViewType.TYPE_ITEM.ordinal();
        }

        return retVal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_module_voucher_list, parent, false);

        // The item layout inflated above is replaced for header and empty types, so only the item
        // type uses it.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == ItemViewType.TYPE_HEADER.ordinal())
        {
            linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_header_image, parent, false);
            viewHolder = new VoucherHeaderViewHolder(linearLayout);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal())
        {
            linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_titan_empty_view, parent, false);
            viewHolder = new EmptyViewHolder(linearLayout);
        } else
        {
            viewHolder = new VoucherViewHolder(linearLayout);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Binds the item at the given position to the view holder.
        if (holder instanceof VoucherViewHolder)
        {
            VoucherViewHolder viewHolder = (VoucherViewHolder) holder;
            viewHolder.setItem(items.get(position));
            viewHolder.bind();

        } else if (holder instanceof VoucherHeaderViewHolder)
        {
            VoucherHeaderViewHolder viewHolder = (VoucherHeaderViewHolder) holder;
            viewHolder.setItem(items.get(position));
            viewHolder.bind();

        } else if (holder instanceof EmptyViewHolder)
        {
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        }
    }

    // empty view holder class
    class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        ApptitanTextView emptyText;

        public EmptyViewHolder(LinearLayout layout)
        {
            super(layout);
            emptyText = layout.findViewById(R.id.apptitan_empty_view);
            // The empty text takes its colour from the app theme so it matches the
            // configured theme.
            emptyText.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());

        }
    }
}
