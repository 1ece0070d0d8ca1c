/*
 * Adapts a list of Street objects to a RecyclerView with two row kinds: ordinary street rows bound
 * through StreetViewHolder, and an empty-state row for placeholder entries. The list passed in is
 * shown directly, while a copy of it is kept as the source for text filtering. StreetFilter
 * matches the query against each street's title and district title. publishResults then swaps in
 * the matches, or one placeholder when none match, and refreshes the whole list. Section letters
 * for the fast scroller come from the first character of each shown title.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.calendar.street.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.model.Street;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.view.StreetViewHolder;
import de.galdebex.app.android.apptitan.app.uielements.fastScroller.FastScrollSectionProvider;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per Street. A Street with placeholder set is the empty-list placeholder, not a real
 * street, so the fragment and the filter both insert one such entry instead of leaving the list
 * empty.
 */
public class GarbageStreetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, FastScrollSectionProvider
{
    private TitanApp app = TitanApp.getInstance();
    private List<Street> streets;
    private Filter filter;
    /**
     * Unfiltered copy taken at construction. Every filter pass starts from it, so both narrowing
     * and widening the query work.
     */
    private ArrayList<Street> allStreets;
    /**
     * Last published filter result, which publishResults makes the shown list when it is
     * non-empty.
     */
    private ArrayList<Street> filteredStreets;

    public GarbageStreetAdapter(List<Street> streets)
    {

        // The caller's list is kept by reference, and publishResults clears it in place on the
        // first filter pass.
        this.streets = streets;
        this.allStreets = new ArrayList<>(streets);
        this.filteredStreets = new ArrayList<>(streets);
        this.filter = new StreetFilter();
    }

    @Override
    public int getItemCount()
    {
        return streets.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // 1: empty placeholder entry, 0: regular street entry
        if (streets.get(position).isPlaceholder())
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 1)
        {
            LinearLayout view = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.viewholder_empty_view, parent, false);

            return new EmptyStateViewHolder(view);
        } else
        {
            LinearLayout view = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.viewholder_garbage_street, parent, false);

            return new StreetViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Street street = streets.get(position);

        if (holder instanceof StreetViewHolder)
        {
            ((StreetViewHolder) holder).bind(street);
        } else if (holder instanceof EmptyStateViewHolder)
        {
            EmptyStateViewHolder emptyViewHolder = (EmptyStateViewHolder) holder;

            // The empty row tells apart no network from an empty result. The check runs at bind
            // time, so a rebind after connectivity changes shows the current reason.
            if (!NetworkUtils.isNetworkAvailable(app))
            {
                emptyViewHolder.setMessage(app.getString(R.string.network_unavailable_short));
            } else
            {
                emptyViewHolder.setMessage(app.getString(R.string.apptitan_empty_list_title));
            }
        }
    }

    @Override
    public String getSectionText(int position)
    {
        // Only the first character of the title is used, upper-cased: "bahnhofstraße" gives "B".
        String sectionText = streets.get(position).getTitle().substring(0, 1);

        return sectionText.toUpperCase();
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new StreetFilter();
        }

        return filter;
    }

    private class StreetFilter extends Filter
    {


        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();

            // Lower-casing both the query and the titles makes matching case-insensitive: "haupt"
            // matches "Hauptstraße".
            constraint = constraint.toString().toLowerCase();

            if (constraint.length() == 0)
            {
                // No filter implemented we return all the list
                ArrayList<Street> temp = new ArrayList<Street>(allStreets);
                filterResults.values = temp;
                filterResults.count = temp.size();
            } else
            {
                // We perform filtering operation
                ArrayList<Street> temp = new ArrayList<Street>(allStreets);
                ArrayList<Street> list = new ArrayList<Street>();

                for (Street street : temp)
                {
                    String title = street.getTitle();
                    String districtTitle = street.getDistrictTitle();

                    // A street matches if its title or its district title contains the query. Null
                    // fields are skipped rather than matched.
                    if ((title != null && title.toLowerCase().contains(constraint)) ||
                        (districtTitle != null && districtTitle.toLowerCase().contains(constraint)))
                    {

                        list.add(street);
                    }
                    // Results are assigned inside the loop, so when allStreets is empty, values
                    // stays null and count stays 0. publishResults treats null like an empty
                    // result.
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults)
        {
            filteredStreets = (ArrayList<Street>) filterResults.values;

            // Clearing first lets the placeholder case reuse the same list object. When there are
            // matches, streets is replaced by the result list, so later clears hit that list
            // instead of the caller's.
            streets.clear();

            if (filteredStreets != null && filteredStreets.size() > 0)
            {
                streets = filteredStreets;
            } else
            {
                // With no matches, one placeholder entry keeps the list non-empty, and
                // getItemViewType renders it as the empty-state row.
                Street emptyStreet = new Street();
                emptyStreet.setPlaceholder(true);
                emptyStreet.setTitle(app.getString(R.string.apptitan_empty_list_title));

                streets.add(emptyStreet);
            }

            // The whole list is refreshed because both its size and its content can change
            // arbitrarily.
            notifyDataSetChanged();
        }
    }
}
