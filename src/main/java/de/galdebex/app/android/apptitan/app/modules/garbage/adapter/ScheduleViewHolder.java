/*
 * Renders one schedule entry row. The constructor looks up the title, date and icon views once per
 * holder, and bind writes the entry's title and chooses a bin icon from its garbage type.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

public class ScheduleViewHolder extends RecyclerView.ViewHolder {

    private ApptitanTextView titleView, dateView;
    private ImageView iconView;

    private ScheduleItem item;

    public ScheduleViewHolder(LinearLayout layout) {
        super(layout);

        titleView = layout.findViewById(R.id.item_garbage_district_schedule_title);
        dateView = layout.findViewById(R.id.item_garbage_district_schedule_date);
        iconView = layout.findViewById(R.id.item_garbage_district_schedule_icon);
    }

    public void bind(ScheduleItem item) {

        this.item = item;

        // Header entries built by ScheduleLoadTask carry only a date and a header flag, so their
        // title is null here.
        titleView.setString(item.getTitle());

        // garbage type id selects the bin icon; unknown types keep the current one
        switch (item.getGarbageType()) {

            // Type ids are the variant ids read from the JSON in ScheduleLoadTask; a header entry
            // keeps the default 0, which matches no case.
            case 1:
                iconView.setImageResource( R.drawable.ic_garbage_grey );
                break;
            case 2:
                iconView.setImageResource( R.drawable.ic_garbage_brown );
                break;
            case 3:
                iconView.setImageResource( R.drawable.ic_garbage_blue );
                break;
            case 4:
                iconView.setImageResource( R.drawable.ic_garbage_yellow );
                break;
            case 5:
                iconView.setImageResource( R.drawable.ic_garbage_sperrmuell );
                break;
        }
    }
}
