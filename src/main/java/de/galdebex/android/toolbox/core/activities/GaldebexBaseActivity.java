package de.galdebex.android.toolbox.core.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import de.galdebex.android.toolbox.R2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base Activity
 * every activity can extend!
 *
 */
public class GaldebexBaseActivity extends AppCompatActivity {


    /** The double back press to exit integer */
    private int exitArmed = 0;

    /** If this activity is running */
    public boolean resumed;

    /** Self reference */
    private GaldebexBaseActivity self;


    /** Return the main layout id */
    private int getLayoutId() {
        return R2.layout.activity_main;
    }

    /**
     * Back pops the fragment back stack only while more than one entry remains. Otherwise the
     * first press arms the exit and shows a toast, and a second press within 2000 ms finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Do not exit application if there are fragments
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        }

        // Exit app
        else {

            // Enable double click to exit
            if(exitArmed==0) {
                Toast.makeText(this, getString(R2.string.double_click_to_leave), Toast.LENGTH_SHORT).show();
                exitArmed++;
                // The timer clears the arm after 2000 ms, so a press after that shows the toast
                // again instead of exiting.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        exitArmed = 0;
                    }
                }, 2000);
            }

            // Two clicks registered, exit the application.
            else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main content
        setContentView(getLayoutId());

        // Set the resumed state
        resumed = true;

        // Store instance
        self = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items. Subclasses add their own menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set pause state
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set resumed state
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
