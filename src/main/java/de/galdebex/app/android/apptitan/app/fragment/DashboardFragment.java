package de.galdebex.app.android.apptitan.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard fragment. Shows grid of dashboard items.
 * (xml: fragment_dashboard.xml)
 */
public class DashboardFragment extends Fragment {

	
	
    // reference to TitanApp
    private TitanApp app;

    // reference to fragment
    private DashboardFragment fragment;

    // layout GridView with dashboard items
    private GridView gridView;

    private LinearLayout layout;

    // dashboard items: apps are shown as items
    private List<AppEntry> items;

    // custom adapter for dashboard items
    private de.galdebex.app.android.apptitan.app.adapter.DashboardAdapter adapter;

    /**
     * Read from the "current_position" argument, which each item click writes. Returning to the
     * dashboard therefore scrolls the grid back to the last tapped entry. It is 0 if nothing was
     * tapped.
     */
    private int selectedPosition;


    /**
     * Initialize gridview to show dashboard items.
     */
    private void initViews() {
        // get references to GridView
        gridView = layout.findViewById(R.id.dashboard_gridview);
        loadItems();
    }

    /**
     * Load items into grid view via adapter.
     */
    private void setupAdapter() {
        adapter = new de.galdebex.app.android.apptitan.app.adapter.DashboardAdapter(app, R.layout.item_dashboard_gridview, items);
        gridView.setAdapter(adapter);
        MainActivity parentActivity = (MainActivity) getActivity();
        // A running preview shows the preview app's name as the title. Otherwise the app name is shown.
        String titleText = app.getPreviewScanner().isActive() ? app.getPreviewScanner().getAppName() : parentActivity.appName;
        parentActivity.getSupportActionBar().setTitle(titleText);
    }

    /**
     * Load items: apps.
     * Fill gird view with data.
     */
    private void loadItems() {

        // create data
        items = new ArrayList<AppEntry>();
        items = app.getBottomNavHandler().getModules();

        // load items as adapter into gird view
        if (gridView!=null) {

            setupAdapter();

            // add click listener: dashboard item shows the fragment of its entry
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // position indexes items, the list the adapter was built from, so it must stay
                    // in step with the adapter.
                    AppEntry item = items.get(position);
                	
                    // Save the position of selected list item into fragment arguments bundle
                    // so it can be used later if necessary
                    fragment.getArguments().putInt("current_position", position);

                    // get fragment of app item
                    Fragment fragment = app.getModuleFactory().createFragment(item);

                    // replace whatever is in the currentFragment layout view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    ((MainActivity) getActivity()).showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);

                }
            });

            // update adapter
            items = app.getBottomNavHandler().getModules();
            adapter = new de.galdebex.app.android.apptitan.app.adapter.DashboardAdapter(app, R.layout.item_dashboard_gridview, items);
            gridView.setAdapter(adapter);
            adapter = (de.galdebex.app.android.apptitan.app.adapter.DashboardAdapter) gridView.getAdapter();

            adapter.notifyDataSetChanged();
            gridView.setSelection(selectedPosition);
        }

    }

    /**
     * Create a new instance of DashboardFragment with an empty
     * arguments bundle.
     *
     * @return DashboardFragment object.
     */
    public static DashboardFragment newInstance() {
        
    	DashboardFragment fragment = new DashboardFragment();
        
    	// An arguments bundle is attached at creation because the "current_position" read and
    	// write both use it.
    	Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout "fragment_dashboard.xml"
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_dashboard, container, false);
        app = TitanApp.getInstance();
        fragment = this;
        selectedPosition = fragment.getArguments().getInt("current_position", 0);
        return layout;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews runs from onResume, so the grid and its entries are rebuilt each time
        // onResume is called.
        initViews();
    }
}
