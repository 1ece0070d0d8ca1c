package de.galdebex.app.android.apptitan.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.apptitan.mobileapi.z67p60.R;

/**
 * Fragment is shown when loading data from server.
 * (xml: fragment_loading)
 */
public class LoadingFragment extends Fragment {

    /**
     * Create a new instance of LoadingFragment with an empty
     * arguments bundle.
     *
     * @return LoadingFragment object.
     */
    public static LoadingFragment newInstance() {

    	// Placeholder that MainActivity shows while no config is stored. It only inflates
    	// fragment_loading and holds no logic.
    	LoadingFragment fragment = new LoadingFragment();
        
    	// default args
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate layout
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
