package de.galdebex.app.android.apptitan.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/**
 * The version gate as the server's version_check sets it for this app version (1.0).
 */
@RunWith(RobolectricTestRunner.class)
public class GatekeeperTest {

    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity startWith(String versionCheck) throws Exception {
        MainActivity activity = AppRun.start(standIn.restartWith("version_check.json", versionCheck));
        AppRun.settle();
        return activity;
    }

    @Test
    public void upToDateLetsTheAppRun() throws Exception {
        // Latest and minimum both equal the app's 1.0, so no dialog opens and the first module's
        // news list shows.
        MainActivity activity = startWith("{\"latest\":\"1.0\",\"minimum\":\"1.0\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Screen.shown(activity) instanceof NewsListFragment);
    }

    @Test
    public void outdatedOffersTheUpdate() throws Exception {
        // Latest 1.1 is above 1.0 but the minimum 1.0 is met, so only the update hint dialog opens
        // and the app stays usable.
        MainActivity activity = startWith("{\"latest\":\"1.1\",\"minimum\":\"1.0\"}");
        assertEquals(activity.getString(R.string.gatekeeper_dialog_updatehint_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // without a store link the update opens the app's store page
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button's click posted to the main looper before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()),
                shadowOf(activity.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void forcedUpdateBlocksTheAppWithTheUpdateScreen() throws Exception {
        // A minimum of 1.1 is above the app's 1.0, so the update screen covers the app and the
        // bottom bar is hidden.
        MainActivity activity = startWith("{\"latest\":\"1.1\",\"minimum\":\"1.1\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gatekeeper_forceupdate_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gatekeeper_lockdown_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void lockedVersionShowsTheLockdownScreen() throws Exception {
        // The minimum is met, but 1.0 is in the locked list, so the lockdown screen shows instead
        // of the update screen.
        MainActivity activity = startWith("{\"latest\":\"1.1\",\"minimum\":\"1.0\",\"locked\":[\"1.0\"]}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gatekeeper_lockdown_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gatekeeper_forceupdate_container).getVisibility());
    }
}
