package de.galdebex.app.android.apptitan.app.modules.legal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LegalFragmentTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Each test sets this, either through openImprint or directly.
     */
    private MainActivity activity;

    private void openImprint() {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Service");
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Imprint");
    }

    /**
     * Reads a TextView by id from the current activity; it fails if the view is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void imprintShowsInfoButtonsAndDeviceId() {
        openImprint();
        // Title, contact block and description are compared exactly. Each contact line in the
        // block ends with a newline.
        assertEquals("Responsible for the content", text(R.id.legal_responsibilty_title_text_view));
        assertEquals("Town hall Musterstadt\nMarktplatz 1\n12345 Musterstadt\n+49 1234 56780\n"
                + "info@musterstadt.example\nhttp://www.musterstadt.example\n", text(R.id.legal_informations));
        assertEquals("Responsible for the content of this app: the mayor of Musterstadt.", text(R.id.legal_description));
        // the id the device is registered under at the server
        String guid = standIn.keptMap("registrations").keySet().iterator().next();
        // The whole devinfo text is given as the message so a failure shows what was displayed.
        assertTrue(text(R.id.devinfo), text(R.id.devinfo).contains("ID: " + guid + "\n"));

        Screen.installDialer(activity);
        activity.findViewById(R.id.legal_phone_button).performClick();
        // The tel URI keeps the number exactly as written, spaces included.
        assertEquals("tel:+49 1234 56780", Screen.chosen(activity).getDataString());
        activity.findViewById(R.id.legal_mail_button).performClick();
        // The address goes in as a one-element array under EXTRA_EMAIL.
        assertArrayEquals(new String[]{"info@musterstadt.example"}, Screen.chosen(activity).getStringArrayExtra(Intent.EXTRA_EMAIL));
        activity.findViewById(R.id.legal_web_button).performClick();
        Intent web = Screen.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.musterstadt.example", web.getDataString());
    }

    @Test
    public void imprintWithoutServerAndCacheEndsTheProgressWheel() {
        activity = AppRun.start(standIn.server);
        // The server stops after startup but before the tab opens, so the imprint fetch cannot
        // reach it.
        standIn.server.stop();
        AppRun.open(activity, "Service");
        Screen.tap(activity.findViewById(R.id.sub_module_list_view), "Imprint");
        AppRun.settle();
        // The latest dialog is the progress wheel; it must be dismissed even when the load failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pullToRefreshDownloadsTheImprintAgain() throws Exception {
        openImprint();
        // The cached imprint JSON, named by the imprint entry's uuid, is deleted and the shown
        // text is cleared. After this, only a new download can fill the view again.
        DiskCache.getInstance(TitanApp.getInstance().getConfig(), activity)
                .getCacheFile("f982be9d-a8e1-4987-baf0-e4ca23e08712", "json").delete();
        ((TextView) activity.findViewById(R.id.legal_informations)).setText("");

        Screen.pull(activity.findViewById(R.id.ptr_layout));
        // The test polls because the refresh completes asynchronously.
        StandIn.waitFor(() -> text(R.id.legal_informations).startsWith("Town hall Musterstadt\n"));
    }
}
