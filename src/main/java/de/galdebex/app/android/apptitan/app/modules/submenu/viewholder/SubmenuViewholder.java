/*
 * Displays one submenu row for an app entry, with the entry's title and a single-character icon
 * taken from its numeric icon code. Opening the row asks the app's module factory for a fragment
 * for that entry and hands it to the main activity to show.
 */
package de.galdebex.app.android.apptitan.app.modules.submenu.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.ListViewHolder;

public class SubmenuViewholder extends ListViewHolder {

    ApptitanIconView iconView;
    ApptitanTextView titleView;

    public SubmenuViewholder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.navigation_list_item_title);
        iconView = itemView.findViewById(R.id.navigation_list_item_icon_textview);
    }

    @Override
    public void bind(Object item) {
        super.bind(item);

        // The cast means any item that is not an AppEntry fails here with a ClassCastException.
        AppEntry subItem = (AppEntry) item;
        titleView.setString(subItem.getTitle());
        // Casting to char keeps only the low 16 bits, so the icon view always receives exactly one
        // character.
        String iconCode = Character.toString((char) subItem.getIcon());
        iconView.setText(iconCode);
    }

    @Override
    public void openItem() {
        TitanApp titanApp = TitanApp.getInstance();

        // Entries without a module do nothing when opened, so no fragment is created for them.
        if (((AppEntry) item).getModule() == null) {
            return;
        }

        Fragment targetFragment = titanApp.getModuleFactory().createFragment(((AppEntry) item));
        titanApp.getMainActivity().showFragment(targetFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
    }
}
