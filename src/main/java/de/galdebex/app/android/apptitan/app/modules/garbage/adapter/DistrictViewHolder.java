/*
 * Shows one district as a tappable list row. The constructor finds the title view and registers
 * the holder as the row's click listener. bind stores the district and fills the title, and
 * onClick opens that district's detail fragment on the back stack. bind must run before a tap,
 * because onClick reads the stored district.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.garbage.district.GarbageDistrictDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.District;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

public class DistrictViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TitanApp app = TitanApp.getInstance();

    private ApptitanTextView titleView;

    /**
     * Last bound district; onClick reads its name, id and module id from here.
     */
    private District district;

    public DistrictViewHolder(LinearLayout layout) {
        super(layout);
        titleView = layout.findViewById(R.id.item_garbage_district_title);
        layout.setOnClickListener(this);
    }

    public void bind(District district) {

        this.district = district;

        if (app.isValidString(district.getName())) {
            titleView.setString(app.getResources().getString(R.string.service_garbage_district) + " " + district.getName() );
            // Visibility is set explicitly because a recycled holder may still be hidden from an
            // earlier district whose name was rejected.
            titleView.setVisibility( View.VISIBLE );
        } else {
            titleView.setVisibility( View.GONE );
        }
    }

    @Override
    public void onClick(View v) {
        TitanApp.getInstance().getMainActivity().showFragment(GarbageDistrictDetailFragment.newInstance(
                this.district.getName(), this.district.getId(), this.district.getModuleId() ), FragmentAction.REPLACE_WITH_BACKSTACK);
    }
}
