/*
 * Binds one upcoming clearance (a ScheduleItem) to a list row. The row shows its title, an
 * optional district line and an icon chosen from the numeric garbage type. The constructor looks
 * up the four views once. bind can then run many times as the RecyclerView reuses the holder, and
 * each call stores the item in clearance.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

public class GarbageNextClearanceViewHolder extends RecyclerView.ViewHolder {

    private ApptitanTextView titleView;
    private ApptitanTextView dateView;
    private ApptitanTextView districtView;
    private ImageView iconView;
    /**
     * Taken from the singleton when the holder is created. It is used for string validation and
     * for reading string resources.
     */
    private TitanApp app = TitanApp.getInstance();

    public GarbageNextClearanceViewHolder(LinearLayout rootView) {
        super(rootView);
        titleView = rootView.findViewById(R.id.item_garbage_next_clearance_title);
        districtView = rootView.findViewById(R.id.item_garbage_next_clearance_district_title);
        dateView = rootView.findViewById(R.id.item_garbage_next_clearance_date);
        iconView = rootView.findViewById(R.id.item_garbage_next_clearance_icon);

    }


    /**
     * Holds the item from the most recent bind call.
     */
    private ScheduleItem clearance;

    public void bind(ScheduleItem clearance) {
        this.clearance = clearance;

        titleView.setString(clearance.getTitle());
        // The district line appears only for a valid district title, rendered as "<label>: <title>".
        if (app.isValidString(clearance.getDistrictTitle())) {
            districtView.setString(app.getString(R.string.service_garbage_district) + ": " + clearance.getDistrictTitle());
            // The view is made visible explicitly because a reused holder may still be GONE from
            // an earlier item that had no district.
            districtView.setVisibility(View.VISIBLE);
        } else {
            districtView.setVisibility(View.GONE);
        }

        // garbage type codes: 1 grey, 2 brown, 3 blue, 4 yellow, 5 bulky waste
        switch (clearance.getGarbageType()) {
            // A type outside 1 to 5 matches no case and sets no image. The icon then keeps
            // whatever drawable the view already had, for example one set by an earlier bind of
            // this reused holder.
            case 1: {
                iconView.setImageResource(R.drawable.ic_garbage_grey);
                break;
            }
            case 2: {
                iconView.setImageResource(R.drawable.ic_garbage_brown);
                break;
            }
            case 3: {
                iconView.setImageResource(R.drawable.ic_garbage_blue);
                break;
            }
            case 4: {
                iconView.setImageResource(R.drawable.ic_garbage_yellow);
                break;
            }
            case 5: {
                iconView.setImageResource(R.drawable.ic_garbage_sperrmuell);
                break;
            }
        }

    }

}
