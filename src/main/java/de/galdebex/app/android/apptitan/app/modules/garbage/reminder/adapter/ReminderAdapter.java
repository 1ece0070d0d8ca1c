/*
 * Feeds a RecyclerView from a caller-owned list of Reminder objects and picks one of four row
 * layouts for each item from its flags. getItemViewType decides the type and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then works from the holder's class, not from the
 * type number. When removeItem takes out a reminder, it also drops a district header that has no
 * reminders left under it. It reports exactly which rows went away, while insertItem redraws the
 * whole list.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminder.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.GarbageSectionViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model.Reminder;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.view.GarbageDistrictViewHolder;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.view.LayoutViewHolder;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.util.List;

/**
 * The list belongs to the caller and is changed in place by insertItem and removeItem. View types:
 * 0 reminder row, 1 empty state, 2 section header, 3 list header.
 */
public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private TitanApp app;
    private List<Reminder> items;
    /**
     * Points at this same instance so that reminder rows receive the adapter through bind.
     */
    private ReminderAdapter adapter;

    public ReminderAdapter(List<Reminder> reminders) {
        app = TitanApp.getInstance();
        adapter = this;
        items = reminders;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Flags are checked in a fixed order, so an item marked both placeholder and district
        // header shows as the empty state. An item with no flag set falls through to 0, a reminder
        // row.
        Reminder item = items.get(position);
        if (item.isPlaceholder()) {
            return 1;
        }

        if (item.isDistrictHeader()) {
            return 2;
        }

        if (item.isListHeader()) {
            return 3;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every branch casts the inflated root to LinearLayout, so each of these layouts must have
        // a LinearLayout root. Any other type, including 0, gets the reminder row.
        if (viewType == 1) {
            //return EmptyStateViewHolder
            LinearLayout holder = (LinearLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.viewholder_empty_view, parent, false);
            return new EmptyStateViewHolder(holder);
        } else if (viewType == 2) {
            //return GarbageSectionViewHolder
            LinearLayout holder = (LinearLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.viewholder_garbage_section, parent, false);
            return new GarbageSectionViewHolder(holder);
        } else if (viewType == 3) {
            //return LayoutViewHolder
            LinearLayout holder = (LinearLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.viewholder_garbage_reminder_header, parent, false);
            return new LayoutViewHolder(holder);
        }
        LinearLayout holder = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.viewholder_garbage_reminder, parent, false);
        return new GarbageDistrictViewHolder(holder);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Reminder reminder = items.get(position);
        // Binding goes by holder class, so a list header row (LayoutViewHolder) matches no branch
        // and stays as inflated.
        if (holder instanceof GarbageDistrictViewHolder) {
            ((GarbageDistrictViewHolder) holder).bind(reminder, adapter);
        } else if (holder instanceof GarbageSectionViewHolder) {
            ((GarbageSectionViewHolder) holder).bindSection(app.getString(R.string.service_garbage_district) + ": " + reminder.getDistrictTitle());
        } else if (holder instanceof EmptyStateViewHolder) {
            // Network state is checked when the row is bound. Offline, the row shows the short
            // offline message, otherwise the empty-list title.
            if (!NetworkUtils.isNetworkAvailable(app)) {
                ((EmptyStateViewHolder) holder).setMessage(app.getString(R.string.network_unavailable_short));
            } else {
                ((EmptyStateViewHolder) holder).setMessage(app.getString(R.string.apptitan_empty_list_title));
            }
        }
    }

    public void insertItem(Reminder reminder, int position) {
        // Position must lie in 0..size, as List.add requires. A full data-set change is sent
        // rather than a single insert.
        items.add(position, reminder);
        notifyDataSetChanged();
    }

    //removes item and returns if header was removed
    public boolean removeItem(Reminder reminder) {
        boolean wasHeaderRemoved = false;

        // Expects the reminder to be in the list with some item before it, because the item at
        // index minus one is read as its possible section header.
        int itemPosition = items.indexOf(reminder);
        Reminder header  = items.get(itemPosition - 1);

        Reminder nextItem = null;
        if (itemPosition + 1 < items.size()) {
            nextItem = items.get(itemPosition + 1);
        }

        int type = 1;
        // The section above is dropped when nothing follows the reminder, or when the next item is
        // another section. Example: [header, A, r1, B, r2]. Removing r1 sees B next, so A goes
        // too, and rows 1..2 are reported removed.
        if (header.isDistrictHeader() && (nextItem == null || nextItem.isDistrictHeader())) {
            //if header has to be removed, update type to update list position
            items.remove(header);
            // The value 2 is also the row count given to notifyItemRangeRemoved below: the header
            // plus the reminder.
            type = 2;
            wasHeaderRemoved = true;
        }

        // itemPosition was taken before either removal, so both notify calls use positions from
        // the list as it was before the change.
        items.remove(reminder);

        if (type == 2) {
            notifyItemRangeRemoved(itemPosition - 1, type);
        } else {
            notifyItemRemoved(itemPosition);

        }
        // True only on the path where the section header was removed as well.
        return wasHeaderRemoved;
    }

    public int indexOfItem(Reminder reminder) {
        // Returns -1 when the reminder is absent, following List.indexOf.
        return items.indexOf(reminder);
    }

    public Reminder getItem(int position) {
        return items.get(position);
    }
}
