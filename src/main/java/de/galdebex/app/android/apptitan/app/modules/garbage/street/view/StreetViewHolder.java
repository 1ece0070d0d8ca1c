/*
 * One tappable street row. bind shows the street's title and keeps the Street. A click opens that
 * street's district detail screen, replacing the current fragment and adding the change to the
 * back stack. Because holders are recycled, a click uses the street from the latest bind.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.street.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.garbage.district.GarbageDistrictDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.garbage.street.model.Street;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

public class StreetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ApptitanTextView titleView;
    private ApptitanTextView districtView;
    private Street street;

    public StreetViewHolder(LinearLayout v) {
        super(v);
        titleView       = v.findViewById(R.id.item_garbage_street_title);
        districtView    = v.findViewById(R.id.item_garbage_street_district_title);
        // The whole row is the click target. bind must run before any tap, because onClick reads
        // street.
        v.setOnClickListener(this);
    }

    public void bind(Street street) {
        this.street = street;
        titleView.setString(street.getTitle());
    }

    @Override
    public void onClick(View v) {
        // The detail screen receives only the street title, the district id and the module id.
        GarbageDistrictDetailFragment detailFragment = GarbageDistrictDetailFragment.newInstance(street.getTitle(), street.getDistrictId(), street.getModuleId());
        TitanApp.getInstance().getMainActivity().showFragment(detailFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
    }

}
