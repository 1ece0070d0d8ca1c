/*
 * Backs the district list and its search. items is what gets displayed, allItems is a copy taken
 * once at construction and used as the filter's source, and filteredItems holds the last filter
 * result. DistrictFilter matches names off the main thread, then publishResults swaps items and
 * redraws. Whenever nothing matches, a single placeholder row is shown instead.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.adapter.DistrictViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.District;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows districts and filters them by name. Items with isPlaceholder set are rendered as an empty-state
 * row instead of a district row.
 */
public class DistrictAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Used for string resources and the network check when binding the empty-state row.
     */
    private TitanApp app = TitanApp.getInstance();
    private List<District> items;
    private ArrayList<District> allItems;
    private ArrayList<District> filteredItems;
    private Filter filter;

    public DistrictAdapter(List<District> districts) {
        // items is the caller's own list, not a copy, so the items.clear() in publishResults also
        // empties that list.
        items = districts;
        // Every filter starts from this snapshot, so a later query can bring back rows an earlier
        // query removed.
        allItems = new ArrayList<>(items);
        filteredItems = new ArrayList<>(items);
        filter = new DistrictFilter();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        District district = items.get(i);

        // Placeholder rows get view type 1, which onCreateViewHolder maps to the
        // empty-state layout.
        if(district.isPlaceholder()) {
            // 1 selects the empty-state layout, and 0 the district row.
            return 1;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == 1) {
            // a clear, empty list view holder
            LinearLayout layoutView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_empty_view, parent, false);

            return new EmptyStateViewHolder(layoutView);
        } else {
            LinearLayout layoutView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_garbage_district, parent, false);

            return new DistrictViewHolder(layoutView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        District district = items.get(position);

        if(holder instanceof DistrictViewHolder) {
            ((DistrictViewHolder)holder).bind(district);
        } else if(holder instanceof EmptyStateViewHolder) {
            // The network state is read at bind time, and when offline it replaces the
            // placeholder's own name.
            String msg = !NetworkUtils.isNetworkAvailable(app) ? app.getString(R.string.network_unavailable_short) : district.getName();
            ((EmptyStateViewHolder)holder).setMessage(msg);
        }
    }

    @Override
    public Filter getFilter() {
        // The constructor already creates the filter; this only covers a null field.
        if(filter == null) {
            filter = new DistrictFilter();
        }

        return filter;
    }

    private class DistrictFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // Lowercased in the default locale on both sides, so matching ignores case: "nord"
            // matches "Nord".
            String lowerCaseFilter = charSequence.toString().toLowerCase();

            if(lowerCaseFilter.length() == 0) {
                // An empty query returns a full copy of the snapshot.
                ArrayList<District> list = new ArrayList<>(allItems);
                filterResults.values = list;
                filterResults.count = list.size();
            } else {
                // filter
                ArrayList<District> list = new ArrayList<>(allItems);

                List<District> filteredItems = new ArrayList<>();

                for (District item : list) {
                    String name = item.getName();

                    // Districts without a name never match a non-empty query.
                    if (name != null) {
                        if (name.toLowerCase().contains(lowerCaseFilter)) {
                            filteredItems.add(item);
                        }
                    }

                    // If allItems is empty the loop never runs and values stays null, so
                    // publishResults shows the placeholder.
                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread with the list computed in performFiltering.
            filteredItems = (ArrayList<District>) filterResults.values;
            // When there are matches, items then points at the result list instead. Otherwise the
            // placeholder is added into the cleared list. For example, the query "x" against
            // "Nord" and "Süd" leaves one placeholder row.
            items.clear();

            if(filteredItems != null && filteredItems.size() > 0) {
                items = filteredItems;
            } else {

                District district = new District();
                district.setPlaceholder(true);
                district.setName(app.getString(R.string.apptitan_empty_list_title));

                items.add(district);
            }

            // refresh the list
            notifyDataSetChanged();

        }
    }
}
