/*
 * Renders a list of ScheduleItem entries with three view types: an empty-state row, a date section
 * header and a collection row. The list is used as given, with no copy or filtering, and the
 * section title is built at bind time from the item's date string.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.GarbageSectionViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.adapter.ScheduleViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.util.DateUtil;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.util.List;
import java.util.Locale;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private TitanApp app = TitanApp.getInstance();
    /**
     * Held directly, so changes the caller makes appear only after the adapter is notified.
     */
    private List<ScheduleItem> items;

    public ScheduleAdapter(List<ScheduleItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ScheduleItem schedule = items.get(position);

        // isPlaceholder is checked before isHeader, so an item with both set is shown as the
        // empty-state row, not as a section.
        if(schedule.isPlaceholder()) {
            // 1 is the empty-state row, 2 a section header, and 0 (below) a normal collection row.
            return 1;
        } else if(schedule.isHeader()) {
            return 2;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These branches must use the same numbers as getItemViewType, or rows get the wrong
        // layout.
        if(viewType == 1) {
            // a clear, empty list view holder
            LinearLayout layoutView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_empty_view, parent, false);

            return new EmptyStateViewHolder(layoutView);
        } else if(viewType == 2) {
            LinearLayout layoutView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_garbage_section, parent, false);

            return new GarbageSectionViewHolder(layoutView);
        } else {
            LinearLayout layoutView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_garbage_schedule, parent, false);

            return new ScheduleViewHolder(layoutView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class follows from the view type chosen in onCreateViewHolder.
        ScheduleItem schedule = items.get(position);

        // The section title is the weekday name of the date, then ": ", then the date itself. The
        // date must be in dd.MM.yyyy, the pattern ScheduleLoadTask writes.
        if(holder instanceof ScheduleViewHolder) {
            ((ScheduleViewHolder)holder).bind(schedule);
        } else if(holder instanceof GarbageSectionViewHolder) {

            ((GarbageSectionViewHolder)holder).bindSection(
                    DateUtil.getWeekdayName(schedule.getDate(),
                            "dd.MM.yyyy", Locale.getDefault())+ ": " + schedule.getDate()
            );
        } else if(holder instanceof EmptyStateViewHolder) {

            // The empty-state text ignores the item's own fields and shows either the offline
            // message or the generic empty title, checked at bind time.
            EmptyStateViewHolder s = (EmptyStateViewHolder)holder;
            s.setMessage(
                    !NetworkUtils.isNetworkAvailable(app) ?
                            app.getString(R.string.network_unavailable_short) :
                            app.getString(R.string.apptitan_empty_list_title)
            );
        }
    }
}
