package de.galdebex.app.android.apptitan.app.modules.garbage;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;

public class GarbageSectionViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;

    public GarbageSectionViewHolder(LinearLayout rootView) {
        super(rootView);
        titleView = rootView.findViewById(R.id.item_garbage_section_title);
    }

    /**
     * An invalid title hides the view and a valid one shows it; the text and the theme highlight
     * colour are applied either way.
     */
    public void bindSection(String section) {
        if (!TitanApp.getInstance().isValidString(section)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        titleView.setText(section);
        titleView.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
    }

}
