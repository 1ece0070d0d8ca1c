/*
 * Shows a row of three navigation buttons (street, district, reminder) together with a container
 * and a loading bar for upcoming clearances. The constructor looks up every view once and
 * registers this holder as the click listener of all three buttons. When a button is tapped,
 * onClick reads the districtInfo field and opens the matching fragment on the app's main activity.
 * The code that binds this holder must therefore assign districtInfo before the user can tap
 * anything.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.DistrictInfo;
import de.galdebex.app.android.apptitan.app.modules.garbage.district.DistrictListFragment;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminder.fragment.GarbageReminderFragment;
import de.galdebex.app.android.apptitan.app.modules.garbage.calendar.street.fragment.GarbageStreetFragment;

public class GarbageButtonsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Both views are found once in the constructor and exposed publicly. This class never changes
     * their content or visibility after that.
     */
    public LinearLayout container;
    public ProgressBar loadingBar;

    public GarbageButtonsViewHolder(LinearLayout rootView) {
        super(rootView);
        LinearLayout streetButton = rootView.findViewById(R.id.viewholder_garbage_street_button);
        LinearLayout districtButton = rootView.findViewById(R.id.viewholder_garbage_district_button);
        LinearLayout reminderButton = rootView.findViewById(R.id.viewholder_garbage_reminder_button);

        streetButton.setOnClickListener(this);
        districtButton.setOnClickListener(this);
        reminderButton.setOnClickListener(this);

        container = rootView.findViewById(R.id.viewholder_garbage_next_clearance_container);
        loadingBar = rootView.findViewById(R.id.garbage_overview_loading);
    }

    /**
     * Must be non-null before any of the three buttons is tapped. Every matching case in onClick
     * calls getTitle() on it, so a null value would throw a NullPointerException.
     */
    public DistrictInfo districtInfo;

    @Override
    public void onClick(View view) {
        Fragment f = null;
        // Each button opens its own fragment with the districtInfo's title. An unmatched view id
        // leaves f null and nothing is shown.
        switch (view.getId()) {
            case R.id.viewholder_garbage_street_button:
                f = GarbageStreetFragment.newInstance(districtInfo.getTitle());
                break;
            case R.id.viewholder_garbage_district_button:
                f = DistrictListFragment.newInstance(districtInfo.getTitle());
                break;
            case R.id.viewholder_garbage_reminder_button:
                f = GarbageReminderFragment.newInstance(districtInfo.getTitle());
                break;
        }
        if (f != null) {
            // The fragment is opened through the main activity held by the TitanApp singleton,
            // using the REPLACE_WITH_BACKSTACK action.
            TitanApp.getInstance().getMainActivity().showFragment(f, FragmentAction.REPLACE_WITH_BACKSTACK);
        }
    }

}
