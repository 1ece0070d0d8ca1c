/*
 * Feeds a RecyclerView from a list of TitanListItem entries, giving each position a header slot,
 * an empty placeholder or a holder from the registered ViewHolderType entries. Callers configure
 * the shared instance through setHeader, setItems and setViewTypes, and items must be set before
 * the view asks for a count or type. getItemViewType maps a position to a type code,
 * onCreateViewHolder turns that code into a holder, and onBindViewHolder fills it with the header
 * string or the item's data.
 */
package de.galdebex.app.android.apptitan.app.uielements.titanList;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;
import de.galdebex.app.android.apptitan.app.view.HeaderImageViewHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class TitanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static int EMPTY_VIEW_TYPE = -100;
    public static int HEADER_VIEW_TYPE = -200;

    private String header;

    private List<TitanListItem> items;

    private ViewHolderType[] viewTypes;

    /**
     * A single adapter, created lazily by the first getInstance call, so settings made by one
     * caller are seen by every other caller.
     */
    private static TitanListAdapter instance;

    public static TitanListAdapter getInstance() {
        if(instance == null) {
            instance = new TitanListAdapter();
        }
        return instance;
    }

    /**
     * A header exists only when a header string is set, and then it sits at position 0.
     */
    private boolean isHeaderPosition(int position){

        if(header == null) return false;

        if(position==0) return true;
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        //check if a header is set, by checking if there is an item at index 0
        //that needs to be a header

        TitanListItem item = items.get(position);
        // Null entries mark slots without an item: with a header set, a null at position 0 becomes
        // the header, while a null at any other position, e.g. 3, becomes the empty placeholder.
        if(item == null) {

            if(this.isHeaderPosition(position))
               return HEADER_VIEW_TYPE;
            else
                //empty view (prevent crashes when no data has loaded yet)
                return EMPTY_VIEW_TYPE;
        }

        // Items built with the header flag render as empty placeholders, not through their own
        // view type.
        return item.header ? EMPTY_VIEW_TYPE : item.viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {



        if(viewType == HEADER_VIEW_TYPE) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_titan_header, parent, false);
            return new HeaderImageViewHolder(layout);
        } else if(viewType == EMPTY_VIEW_TYPE) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_titan_empty_view, parent, false);
            return new EmptyStateViewHolder(layout);
        }

        View layout;
        // Linear search over the registered types; the first entry whose code equals viewType
        // supplies the layout and the holder class.
        for (ViewHolderType holderType : viewTypes) {
            if(viewType == holderType.viewType) {
                try {
                    layout = LayoutInflater.from(parent.getContext()).inflate(holderType.layoutRes, parent, false);
                    String className = holderType.viewHolderClass.getName();
                    Class clazz = Class.forName(className);
                    // The holder class needs a public constructor taking one View, because the
                    // inflated layout is passed to it reflectively.
                    Constructor ctor = clazz.getConstructor(View.class);
                    return (RecyclerView.ViewHolder) ctor.newInstance(layout);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof HeaderImageViewHolder) {
            HeaderImageViewHolder headerViewHolder = (HeaderImageViewHolder)holder;
            headerViewHolder.bindImage(header);
        }

        //nothing to bind for the empty view
        if(holder instanceof EmptyStateViewHolder) {
            EmptyStateViewHolder emptyViewHolder = (EmptyStateViewHolder)holder;

        }

        //viewholder for a regular list cell.
        if (holder instanceof ListViewHolder) {
            ListViewHolder viewHolder = null;
            TitanListItem item = items.get(position);

            viewHolder = (ListViewHolder) holder;
            viewHolder.bind(item.data);
        }
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setItems(List<TitanListItem> items) {
        this.items = items;
    }

    /**
     * Replaces the whole set of types; codes should differ, since only the first match is used.
     */
    public void setViewTypes(ViewHolderType... viewTypes) {
        this.viewTypes = viewTypes;
    }


}
