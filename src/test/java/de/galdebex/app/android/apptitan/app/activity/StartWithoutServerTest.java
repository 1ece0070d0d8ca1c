/*
 * Starts MainActivity under Robolectric while the config server cannot be reached, and checks two
 * ways the app recovers. In the first test a config is already in the disk cache and there is no
 * active network: the app shows a warning alert and still builds its navigation and first screen
 * from that cache. In the second test there is no config at all: the app shows the no-config
 * screen, and its reload button then fetches the config from the rule's server. Both tests call
 * AppRun.prepare with that server before they build the activity.
 */
package de.galdebex.app.android.apptitan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.fragment.NoConfigFragment;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsListFragment;

import java.io.File;
import java.net.ServerSocket;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void offlineStartWarnsAndBuildsTheScreensFromTheCachedConfig() throws Exception {
        TitanApp app = TitanApp.getInstance();
        AppRun.prepare(standIn.server);
        // The stub config holds a {{server}} placeholder, which is replaced by the server's base
        // URL so that the URLs inside the cached config point at the test server.
        String config = FileUtils.readFileToString(new File("stubs/server/data/config.json"), "UTF-8")
                .replace("{{server}}", standIn.server.getBaseUrl());
        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
        cache.put("config", "json", config.getBytes("UTF-8"));
        // Waits until the cache entry can be read, so the activity built below finds the cached
        // config rather than racing the write.
        StandIn.waitFor(() -> cache.contains("config", "json"));
        // With a null active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();

        assertEquals(app.getString(R.string.network_unavailable_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(Screen.shown(activity) instanceof NewsListFragment);
        assertEquals(22, app.getBottomNavHandler().getModules().size());
    }

    @Test
    public void withoutAConfigTheReloadButtonFetchesIt() throws Exception {
        TitanApp app = TitanApp.getInstance();
        AppRun.prepare(standIn.server);
        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port with nothing listening, so the config request sent to it reaches no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.getConfig().setUrl("http://127.0.0.1:" + closedPort);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> Screen.shown(activity) instanceof NoConfigFragment);

        // Points the config back at the working server before the click, so that the reload
        // reaches it.
        app.getConfig().setUrl(standIn.server.getBaseUrl());
        activity.findViewById(R.id.no_config_reload_button).performClick();
        StandIn.waitFor(() -> app.getAppConfig().hasData());
        AppRun.settle();
        assertTrue(Screen.shown(activity) instanceof NewsListFragment);
    }
}
