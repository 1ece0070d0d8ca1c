/*
 * Robolectric tests for the Route tab, loaded from the StandIn rule's server. The first test opens
 * the tab twice and checks the header image, title and address. It then reads the marker and
 * camera that the code set on the map straight from the map object's private fields. The second
 * test checks that the navigate button asks for confirmation before it starts a geo intent.
 */
package de.galdebex.app.android.apptitan.app.modules.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The Route tab against stubs/server/data/content/route.json. */
@RunWith(RobolectricTestRunner.class)
public class RouteModuleTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void showsTheDestinationWithOneMarkerHoweverOftenItLoads() throws Exception {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Route");
        // the second time the cached copy and the download both show the route
        AppRun.open(activity, "Route");
        // Screen.shown gives the fragment now displayed; its view holds the route widgets.
        View view = Screen.shown(activity).getView();

        assertTrue(Screen.imageUrl(view.findViewById(R.id.route_detail_header_image)).contains("/fileproxy/route_header.png/"));
        assertEquals("Riverton town hall", ((TextView) view.findViewById(R.id.route_title)).getText().toString());
        // without a city the zip code stands as given, leading zero included
        assertEquals("Market Square 1\r\n01067", ((TextView) view.findViewById(R.id.route_address)).getText().toString());

        // what the code set on the map stand-in, read from its fields
        GoogleMap map = Screen.map(Screen.shown(activity));
        // getField reads the private field by reflection. A single marker after two loads shows
        // that a repeated load does not add a second one.
        List<Marker> markers = getField(map, "markers");
        assertEquals(1, markers.size());
        LatLng position = getField(markers.get(0), "position");
        // Coordinates are compared with a 1e-9 tolerance, as doubles should be.
        assertEquals(51.0509, position.latitude, 1e-9);
        assertEquals(13.7383, position.longitude, 1e-9);
        CameraUpdate camera = getField(map, "camera");
        // Zoom and target show the camera centred on the destination at level 16.
        assertEquals(16f, (float) getField(camera, "zoom"), 0f);
        assertEquals(51.0509, ((LatLng) getField(camera, "target")).latitude, 1e-9);
    }

    @Test
    public void navigationAsksFirstThenOpensTheGeoLink() {
        MainActivity activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Route");
        Screen.shown(activity).getView().findViewById(R.id.route_navigate_button).performClick();
        // Nothing is started by the tap itself; the app waits for the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the dialog click, which starts the
        // activity.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI carries the coordinates, a q parameter with the comma encoded as %2C, and
        // z=16, the same zoom as the map.
        assertEquals("geo:51.0509,13.7383?q=51.0509%2C13.7383&z=16", intent.getDataString());
    }
}
