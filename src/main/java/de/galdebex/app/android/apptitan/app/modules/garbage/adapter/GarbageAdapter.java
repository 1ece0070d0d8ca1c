/*
 * Feeds a RecyclerView with DistrictInfo rows drawn in one of three layouts: the overview buttons,
 * a next-clearance entry or a date section heading. The layout is chosen from each row's schedule
 * header flag or its id. The adapter keeps a reference to the overview holder it creates, so
 * setHeaderVisible and hideLoadingBar can toggle that holder's container and loading bar from
 * outside the binding pass. Before that holder exists, both calls do nothing. Rows are appended
 * through addItem, which changes the list passed to the constructor.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.GarbageButtonsViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.GarbageSectionViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.GarbageNextClearanceViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.DistrictInfo;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.util.DateUtil;

import java.util.List;
import java.util.Locale;

public class GarbageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private List<DistrictInfo> items;
    private boolean collapsible;
    private GarbageButtonsViewHolder overviewHolder;


    public GarbageAdapter(List<DistrictInfo> items, boolean collapsible)
    {
        this.items = items;
        this.collapsible = collapsible;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * A schedule flagged as header always gives type 2, whatever the id; otherwise the id is the
     * type. For example, id 1 with a normal schedule gives 1, and the header row with id 0 gives
     * 0, which falls to the overview layout.
     */
    @Override
    public int getItemViewType(int position)
    {
        DistrictInfo d = items.get(position);
        if(d.getSchedule() != null) {
            if(d.getSchedule().isHeader()) {
                return 2;
            }
        }
        return d.getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutType)
    {

        RecyclerView.ViewHolder holder;
        LinearLayout layout;

        if (layoutType == 1)
        {
            layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_garbage_next_clearance, parent, false);
            holder = new GarbageNextClearanceViewHolder(layout);
        }
        else  if(layoutType == 2)
        {
            layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_garbage_section, parent, false);
            holder = new GarbageSectionViewHolder(layout);
        }
        else
        {
            layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_garbage_overview, parent, false);
            // Only the most recently created overview holder is kept; setHeaderVisible and
            // hideLoadingBar act on that holder alone.
            overviewHolder = new GarbageButtonsViewHolder(layout);
            holder = overviewHolder;
        }

        return holder;
    }

    /**
     * With collapsible set, every bind of any row hides the loading bar.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        DistrictInfo item = items.get(position);

        if (collapsible)
        {
            hideLoadingBar();
        }

        if (holder instanceof GarbageButtonsViewHolder)
        {
            GarbageButtonsViewHolder vh =  (GarbageButtonsViewHolder) holder;
            // The overview buttons open their screens for the bound district info.
            vh.districtInfo = item;

            // If there is no network connection
            if (!NetworkUtils.isNetworkAvailable(TitanApp.getInstance()))
            {
                // These act on the stored overview holder, which is the most recently created one
                // and not necessarily vh.
                setHeaderVisible(false);
                hideLoadingBar();
            }
        }
        else if (holder instanceof GarbageNextClearanceViewHolder)
        {
            GarbageNextClearanceViewHolder vh =  (GarbageNextClearanceViewHolder) holder;

            ScheduleItem schedule = item.getSchedule();

            vh.bind(schedule);
        }
        else if (holder instanceof GarbageSectionViewHolder)
        {
            GarbageSectionViewHolder vh =  (GarbageSectionViewHolder) holder;
            
            // Builds the heading as the weekday name of the date, parsed with the pattern
            // dd.MM.yyyy in the default locale, followed by ": " and the date text as stored.
            String dateSectionText = DateUtil.getWeekdayName(item.getSchedule().getDate(), "dd.MM.yyyy", Locale.getDefault()) + ": " + item.getSchedule().getDate();
            vh.bindSection(dateSectionText);
        }
    }

    /**
     * Shows the header and hides the loading bar before appending, so the first schedule row also
     * reveals the overview.
     */
    public void addItem(DistrictInfo item)
    {

        setHeaderVisible(true);

        hideLoadingBar();

        // Inserting at the current count appends at the end of the shared list.
        items.add(getItemCount(), item);

        // Each call rebinds every row rather than announcing a single insertion.
        notifyDataSetChanged();
    }

    /**
     * GONE removes the container from layout instead of only hiding it; nothing happens while no
     * overview holder or container exists.
     */
    public void setHeaderVisible(boolean visible)
    {

        if (overviewHolder != null)
        {
            if (overviewHolder.container != null)
            {
                overviewHolder.container.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void hideLoadingBar()
    {
        if (overviewHolder != null)
        {
            if (overviewHolder.loadingBar != null)
            {
               overviewHolder.loadingBar.setVisibility(View.GONE);
            }
        }
    }
}
