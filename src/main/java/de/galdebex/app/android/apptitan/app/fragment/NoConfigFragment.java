/*
 * Shows a screen with a reload button when no config is present. A press checks the network, then
 * either shows a progress indicator and sends a new ConfigRequest through the app's config client,
 * or tells the user in a dialog that the network is missing.
 */
package de.galdebex.app.android.apptitan.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.request.ConfigRequest;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButton;

/**
 * Fragment is shown when no valid config could be loaded.
 * (xml: fragment_no_config.xml)
 */
public class NoConfigFragment extends Fragment {

    /**
     * Create a new instance of NoConfigFragment.
     *
     * @return NoConfigFragment object.
     */
    public static NoConfigFragment newInstance() {

    	// An empty bundle is set so code that reads getArguments() gets a bundle, not null.
    	NoConfigFragment fragment = new NoConfigFragment();
        
    	// default args
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        
    	// inflate layout
        View layout = inflater.inflate(R.layout.fragment_no_config, container, false);

        // Add click listener to button
        ApptitanButton reload_btn = layout.findViewById(R.id.no_config_reload_button);
        // A press never reloads directly; it only sends a request, so the screen stays until other
        // code replaces it.
        reload_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// The app is looked up on each click and passed to the network check, much as
            	// MainActivity passes itself.
            	TitanApp app = TitanApp.getInstance();

                // handle config: when network is available
                if (NetworkUtils.isNetworkAvailable(app))
                {
                    // The indicator is shown before the request goes out, so the user sees that
                    // work has started.
                    ProgressHelper.show(getActivity());
                    // This is the same request MainActivity.onResume sends when the session is
                    // expired or dirty, built from the config's app context.
                    app.getConfig().getClient().send(new ConfigRequest(app.getConfig().getAppContext()));
                }
                else
                {
                	// The dialog cannot be cancelled, so only OK closes it; nothing is retried,
                	// and the user must press reload again.
                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                	builder.setTitle(R.string.network_unavailable_long);
                	builder.setMessage(R.string.network_unavailable_no_config)
                	       .setCancelable(false)
                	       .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                	                dialog.cancel();
                	           }
                	       });    	       
                	builder.create().show();
                }
                
                
            }
        });
        
        return layout;
    }

}
