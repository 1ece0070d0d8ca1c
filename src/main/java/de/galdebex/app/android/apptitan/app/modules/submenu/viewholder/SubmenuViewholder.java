package de.galdebex.app.android.apptitan.app.modules.submenu.viewholder;

import android.support.v4.app.Fragment;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.NavigationItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanListViewHolder;

public class SubmenuViewholder extends TitanListViewHolder {

    ApptitanIconView iconView;
    ApptitanTextView titleView;

    public SubmenuViewholder(View itemView) {
        super(itemView);

        titleView = (ApptitanTextView) itemView.findViewById(R.id.navigation_list_item_title);
        iconView = (ApptitanIconView) itemView.findViewById(R.id.navigation_list_item_icon_textview);
    }

    @Override
    public void bind(Object item) {
        super.bind(item);

        NavigationItem subItem = (NavigationItem) item;
        titleView.setString(subItem.getTitle());
        String iconCode = Character.toString((char) subItem.getIconCode());
        iconView.setText(iconCode);
    }

    @Override
    public void openItem() {
        TitanApp titanApp = TitanApp.getInstance();

        // An item without a module object opens nothing.
        if (((NavigationItem) item).getModuleObject() == null) {
            return;
        }

        Fragment targetFragment = titanApp.getCacheManager().getFragment(((NavigationItem) item));
        // Replacing with the back stack lets Back return to this submenu.
        titanApp.getMainActivity().showFragment(targetFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
    }
}
