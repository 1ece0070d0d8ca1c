package de.galdebex.app.android.apptitan.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.fragment.LoadingFragment;
import de.galdebex.app.android.apptitan.app.fragment.NoConfigFragment;
import de.galdebex.app.android.apptitan.app.request.ConfigRequest;

/**
 * Single host activity. Fragments are swapped into R.id.container through showFragment, and the
 * activity registers itself with TitanApp when created.
 */
public class MainActivity extends AppCompatActivity {
	
	private Toolbar mToolbar;

	private TitanApp app;

	/**
	 * Set in onPause and onStop, cleared in onCreate and onResume. While it is true, showFragment
	 * returns at once, so fragment changes requested in the background are dropped rather than
	 * queued.
	 */
	private boolean paused;

    public String appName;

    public boolean enabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

		paused = false;
		Resources res = getApplicationContext().getResources();

		app = TitanApp.getInstance();
        app.setMainActivity(MainActivity.this);

		appName = res.getString(R.string.app_name_apptitan);
		
		mToolbar = findViewById(R.id.toolbar);
        if (mToolbar!=null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Without a stored config, a loading screen fills the container. With one, the container
        // is left as it is.
        if (!app.getAppConfig().hasConfig()) {
            showFragment(LoadingFragment.newInstance(), FragmentAction.REPLACE);
        }

        // Being offline at start only shows a warning. Startup continues with whatever config is
        // already stored.
        if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            
        	showAlertDialog( getApplicationContext().getResources().getString(R.string.network_unavailable_long), getApplicationContext().getResources().getString(R.string.network_unavailable_but_config));
         }

		app.getSessionState().setPaused(false);

        // On first start, the module at index 0 is selected.
        if (app.getGatekeeper().isFirstStart(MainActivity.this)) {
            getSupportActionBar().show();
            TitanApp.getInstance().getBottomNavHandler().selectEntry(0);
        }
	}
	
    /**
     * onResume reads the moduleUuid extra from getIntent(), so the stored intent decides whether
     * user data is handled again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent, otherwise getIntent() will return the old one
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {

        // The current module gets the first chance to consume Back. If its goBack returns
        // true, nothing else happens.
        if (app.getCurrentModule()!=null) {

            if (app.getCurrentModule().goBack()) {

                return;
            }
        }

        // Back is passed on only while the back stack holds more entries than
        // app.getBackStackThreshold(). Otherwise the user is asked to confirm closing the app.
        if (getSupportFragmentManager().getBackStackEntryCount() > app.getBackStackThreshold()) {

            super.onBackPressed();
            
        } else {

        	// create dialog
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.alert_onbackpressed_title);
        	builder.setMessage(R.string.alert_onbackpressed_text)
        	       .setCancelable(false)
        	       .setPositiveButton(R.string.alert_onbackpressed_yes, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   // Confirming resets the user-data and preview flags, so a later onResume
        	        	   // handles user data again.
        	        	   app.getSessionState().setUserDataLoaded(false);
                           app.getPreviewScanner().setActive(false);
        	        	   app.getSessionState().setFresh(true);
        	        	   finish();
        	           }
        	       })
        	       .setNegativeButton(R.string.alert_onbackpressed_no, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	builder.create().show();

        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();

        // A running preview stops listening for shakes while the app is in the background.
        app.getPreviewScanner().pauseShakeDetection();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // A running preview listens for shakes again, which onPause stopped.
        if (app.getPreviewScanner().isActive()) app.getPreviewScanner().restartShakeDetection();

        //is config expired or marked dirty?
        if (app.getSessionState().isExpired() || app.getSessionState().isDirty()) {
            app.getConfig().getClient().send(new ConfigRequest(app.getConfig().getAppContext()));
        }

        setupActionBar();

        String moduleUuid = getIntent().getStringExtra("moduleUuid");

        // A moduleUuid extra clears the flag so user data is handled again below.
        if (moduleUuid!=null) {
            app.getSessionState().setUserDataLoaded(false);
        }

        // if no user data available in settings, load data
        if (!app.getSessionState().isUserDataLoaded()) {

            app.handleUserData(null);
            // The flag is set after handleUserData, so the load runs once until closing the app or
            // a moduleUuid extra clears it.
            app.getSessionState().setUserDataLoaded(true);
        }

        // These events are queued and sent on every resume, not only on a cold start.
        app.getStatPointHelper().addStat("log", "launch", "");
        app.getStatPointHelper().addStat("log", "luna", "new");
        app.getStatPointHelper().flush();
    }

    @Override
    protected void onStop() {
        paused = true;
        super.onStop();
    }

	/**
	 * Applies the action to R.id.container and commits it. A null action throws
	 * NullPointerException at the switch.
	 */
	public void showFragment(Fragment fragment, FragmentAction action) {
        if (paused) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (action) {

            case ADD:
                transaction.add(R.id.container, fragment);
                break;

            case REPLACE:
                transaction.replace(R.id.container, fragment);
                break;

            case ADD_WITH_BACKSTACK:
                transaction.add(R.id.container, fragment);
                transaction.addToBackStack(null);
                break;

            case REPLACE_WITH_BACKSTACK:
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                break;

        }

        transaction.commit();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

	private void showAlertDialog(String messageTitle, String messageText) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(messageTitle);
    	builder.setMessage(messageText)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });    	       
    	builder.create().show();
	}
	
	
	/**
	 * Load and show fragment NoConfigFragment.
	 */
	public void showNoConfigFragment() {
        showFragment(NoConfigFragment.newInstance(), FragmentAction.REPLACE);
	}


	/**
	 * The title is always appName here. DashboardFragment replaces it with the preview app's name
	 * while a preview runs.
	 */
	void setupActionBar() {

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayShowTitleEnabled(true);       

        actionBar.setTitle(appName);
	}

	public void showFragmentForMonkeyrunnerScreenshot(View v) {
        // every screenshot button except screen 2 shows the entry at index 1
        int position = 1;
        switch (v.getId()) {
            case R.id.monkeyrunner_screen_2:
                position = 2;
                break;
            default:
                break;
        }
        // getModules() must hold at least position + 1 entries, or get() fails. For example,
        // screen 2 needs three entries.
        AppEntry appEntry = app.getBottomNavHandler().getModules().get(position);
        showFragment(app.getModuleFactory().createFragment(appEntry), FragmentAction.REPLACE_WITH_BACKSTACK);
    }
	
}
