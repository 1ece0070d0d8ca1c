/*
 * Tests the Places tab end to end under Robolectric. Each test starts MainActivity against the
 * server run by the StandIn rule, opens the tab, and checks the rendered RecyclerView, the detail
 * screen, the map and the intents the activity starts. Several tests edit the module's JSON
 * through AppRun.entry before reopening the tab, so the category template, a header without a
 * source and a module without meta all come from one data set. The helpers reduce the list to row
 * titles, read the cached list length, and pull markers and the camera out of the map object by
 * reflection.
 */
package de.galdebex.app.android.apptitan.app.modules.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.poi.fragment.PoiListFragment;
import de.galdebex.app.android.apptitan.app.modules.qrcodescanner.Camera;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

/** The Places tab (poi module) against stubs/server/data/content/places.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PoiModuleTest {

    /**
     * Runs the server for each test; its server field is what AppRun.start binds the app to.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Not final because the map test replaces it with the new instance after activity.recreate().
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Every test begins on a freshly started MainActivity talking to this test's server.
        activity = AppRun.start(standIn.server);
    }

    @Test
    public void listShowsTheHeaderAndASectionRowBeforeEachCategory() throws Exception {
        // The expected order is a section row followed by its places for each category; the header
        // image row has no text, so rows() leaves it out.
        AppRun.open(activity, "Places");
        assertEquals(Arrays.asList("Culture", "Town museum", "City library", "Sport", "Open-air pool",
                "General", "Tourist office"), rows());
        // Child 0 is the header image; child 1 is the Culture section row and child 2 its first
        // place, which is why the museum icon is read at index 2.
        TitanImageView header = (TitanImageView) list().getChildAt(0).findViewById(R.id.recycler_header_image);
        // The header asks the file proxy for the full image, while the row icon below asks for the
        // thumbnail variant.
        assertTrue(Screen.imageUrl(header).contains("/fileproxy/places_header.png/"));
        TitanImageView icon = (TitanImageView) list().getChildAt(2).findViewById(R.id.poi_list_icon_image_view);
        assertTrue(Screen.imageUrl(icon).contains("/fileproxy/poi_museum.png/thumbnail"));

        // a header image without a source is no header
        AppRun.entry("Places").getJson().getJSONObject("meta").put("header_image", new JSONObject());
        // Reopening rebuilds the list from the edited JSON; with header_image now an empty object
        // no header row is made, so findViewById finds none.
        AppRun.open(activity, "Places");
        assertNull(list().findViewById(R.id.recycler_header_image));
    }

    @Test
    public void categoryTemplateListsTheCategoriesAndATapShowsTheirPlaces() throws Exception {
        // Setting meta.template to "category" makes the top level list only the categories, with
        // their places one tap further in.
        AppRun.entry("Places").getJson().getJSONObject("meta").put("template", "category");
        AppRun.open(activity, "Places");
        // category rows name the general category with this literal, section rows with a string
        assertEquals(Arrays.asList("Culture", "Sport", "Allgemein"), rows());

        // The tap replaces the list with that category's places and puts the category name into
        // the action bar.
        Screen.tap(list(), "Culture");
        assertEquals(Arrays.asList("Town museum", "City library"), rows());
        assertEquals("Culture", activity.getSupportActionBar().getTitle());

        // a module without meta has no template to keep one category's places by
        JSONObject bare = new JSONObject(AppRun.entry("Places").getJson().toString());
        // The round trip through toString copies the module JSON, so removing meta leaves the
        // tab's own data untouched.
        bare.remove("meta");
        // Opens the category list straight from the bare JSON; with no template the category
        // argument filters nothing and every place is listed, without section rows.
        activity.showFragment(PoiListFragment.newInstance("Culture", bare, 1), FragmentAction.REPLACE_WITH_BACKSTACK);
        // Lets the fragment transaction and the list layout finish before the rows are read.
        AppRun.settle();
        assertEquals(Arrays.asList("Town museum", "City library", "Open-air pool", "Tourist office"), rows());
    }

    @Test
    public void aCategoryWithoutLocatedPlacesOpensAnEmptyMapWhenAllowedOnASecondAsking() throws Exception {
        AppRun.entry("Places").getJson().getJSONObject("meta").put("template", "category");
        AppRun.open(activity, "Places");
        // "Allgemein" is the category row for the general category, whose only place is the
        // tourist office.
        Screen.tap(list(), "Allgemein");
        // The first tap on the map button asks for permissions; the request is kept so the second
        // one can be told apart.
        activity.findViewById(R.id.poi_module_map_button).performClick();
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        // Camera.answer takes one result per requested permission, so two DENIED values refuse the
        // whole request.
        Camera.answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // With the rationale flag set, the next tap is expected to ask again rather than treat the
        // denial as final.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        activity.findViewById(R.id.poi_module_map_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A different request object proves the second tap issued a new permission request.
        assertNotSame(denied, asked);
        // Granting in the application first keeps checkSelfPermission in line with the GRANTED
        // results delivered next.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        Camera.answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        AppRun.settle();
        // the tourist office has no coordinates: no marker and the camera left where it was
        GoogleMap map = getField(activity.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        // With no located place in the category, no marker is added.
        assertTrue(markers(map).isEmpty());
        // A null camera field means no camera update was ever applied to the map.
        assertNull(getField(map, "camera"));
    }

    @Test
    public void searchFiltersByTitleTagsAndDescriptionAndIsKeptUntilCleared() throws Exception {
        AppRun.open(activity, "Places");
        // The adapter count before any search, compared at the end to show that clearing brings
        // every item back.
        int count = list().getAdapter().getItemCount();
        // Typing filters the list without the test waiting on it, so each check below polls with
        // StandIn.waitFor instead of asserting at once.
        EditText search = (EditText) activity.findViewById(R.id.poi_module_search_edittext);

        // "books" is in no row title, so this match must come from the library's tags or
        // description.
        search.setText("books");
        StandIn.waitFor(() -> rows().equals(Arrays.asList("City library")));
        // the row that showed the highlighted museum shows the library without the highlight
        assertEquals(View.GONE, Screen.row(list(), "City library").findViewById(R.id.poi_is_highlighted).getVisibility());
        // as many results as rows before: still shown
        search.setText("SWIM");
        // Upper-case "SWIM" still finds the pool, and its section row is kept above it.
        StandIn.waitFor(() -> rows().equals(Arrays.asList("Sport", "Open-air pool")));
        search.setText("wifi");
        StandIn.waitFor(() -> rows().equals(Arrays.asList("City library")));

        // a rebuild of the list keeps the search
        Screen.pull(activity.findViewById(R.id.ptr_layout));
        // The pull rebuilds the list; settling first lets the rebuild run before the rows are
        // compared.
        AppRun.settle();
        assertEquals(Arrays.asList("City library"), rows());

        // With a query in the box, the search button clears it.
        activity.findViewById(R.id.poi_module_search_button).performClick();
        // Seven rows are the three section rows and four places; the header adds an adapter item
        // but no text.
        StandIn.waitFor(() -> rows().size() == 7);
        assertEquals(count, list().getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshDownloadsTheListAgain() throws Exception {
        AppRun.open(activity, "Places");
        // The module's uuid keys both the disk cache entry written below and the JsonFileCache
        // read in cached().
        String uuid = AppRun.entry("Places").getJson().getString("uuid");
        TitanApp app = TitanApp.getInstance();
        // An empty array replaces the cached list, so a refresh that stores the places again shows
        // up as a length change from 0 to 4.
        DiskCache.getInstance(app.getConfig(), app).put(uuid, "json", "[]".getBytes());
        StandIn.waitFor(() -> cached(uuid) == 0);

        Screen.pull(activity.findViewById(R.id.ptr_layout));
        // Four is the number of places, counted without section rows or header.
        StandIn.waitFor(() -> cached(uuid) == 4);
        AppRun.settle();
        assertEquals(7, rows().size());
        // The spinner must be stopped once the download has been shown.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout)).isRefreshing());
    }

    @Test
    public void detailShowsThePlaceWithMapAddressContactsAndLinkPairs() throws Exception {
        AppRun.open(activity, "Places");
        Screen.tap(list(), "Town museum");
        // Screen.shown returns the fragment now on screen, here the detail of the tapped place.
        View detail = Screen.shown(activity).getView();

        assertEquals("Town museum", activity.getSupportActionBar().getTitle());
        assertTrue(Screen.imageUrl((TitanImageView) detail.findViewById(R.id.poi_detail_header_image))
                .contains("/fileproxy/poi_museum.png/"));
        // The description is loaded into the WebView as HTML, so the check looks inside the data
        // last passed to loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.poi_detail_company_description_webview))
                .getLastLoadDataWithBaseURL().data.contains("Local history"));
        // The detail map's only marker sits at the place's coordinates; 1e-9 allows for floating
        // point only.
        LatLng position = getField(markers(Screen.map(Screen.shown(activity))).get(0), "position");
        assertEquals(51.0504, position.latitude, 1e-9);
        assertEquals(13.7373, position.longitude, 1e-9);
        // Address lines are joined with CRLF: street, then postcode and town, then country.
        assertEquals("Castle Lane 3\r\n01067 Riverton\r\nGermany", text(detail, R.id.poi_detail_address));
        assertEquals("+49 351 100200", text(detail, R.id.poi_detail_telephone));
        // The whole mobile row is hidden, not just its text, because the museum has no mobile
        // number.
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_mobile_container).getVisibility());
        assertEquals("museum@riverton.example", text(detail, R.id.poi_detail_mail));
        // each link's title is its button, its description the address it opens
        assertEquals("Opening hours", text(detail, R.id.poi_detail_weblinks_link1));
        assertEquals("Tickets", text(detail, R.id.poi_detail_weblinks_link2));
        // Only two links exist, so the third link slot is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_weblinks_link3_container).getVisibility());
    }

    @Test
    public void detailHandsCallMailWebsiteAndLinksToOtherApps() throws Exception {
        Screen.installDialer(activity);
        AppRun.open(activity, "Places");
        Screen.tap(list(), "Town museum");
        View detail = Screen.shown(activity).getView();

        detail.findViewById(R.id.poi_detail_telephone).performClick();
        Intent call = Screen.handedOff(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number goes into the tel: URI as written, spaces included, and ACTION_DIAL only
        // opens the dialer without calling.
        assertEquals("tel:+49 351 100200", call.getDataString());

        detail.findViewById(R.id.poi_detail_mail).performClick();
        // The address travels as the first element of the EXTRA_EMAIL array.
        assertEquals("museum@riverton.example", Screen.handedOff(activity).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        detail.findViewById(R.id.poi_detail_website).performClick();
        // The website is resolved against the server's base URL.
        assertEquals(standIn.server.getBaseUrl() + "/content/page.html", Screen.handedOff(activity).getDataString());

        detail.findViewById(R.id.poi_detail_weblinks_link2_container).performClick();
        Intent link = Screen.handedOff(activity);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Tapping a link's container opens the address from its description with ACTION_VIEW.
        assertEquals("https://tickets.riverton.example/museum", link.getDataString());
    }

    @Test
    public void navigationAsksFirstThenOpensTheGeoLink() throws Exception {
        AppRun.open(activity, "Places");
        Screen.tap(list(), "Town museum");
        Screen.shown(activity).getView().findViewById(R.id.poi_detail_navigation_button).performClick();
        // The first tap only shows a confirmation dialog; nothing has been started yet.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The start happens on the main looper after the dialog click, so it is idled before the
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI has the coordinates, a q query of the percent-encoded coordinate pair with
        // the title in brackets (comma as %2C, space as %20), and zoom 16.
        assertEquals("geo:51.0504,13.7373?q=51.0504%2C13.7373(Town%20museum)&z=16", intent.getDataString());
    }

    @Test
    public void mapScreenShowsEveryPlaceWithCoordinatesAndOpensItsDetail() throws Exception {
        // Both permissions are granted up front, so the map opens with no permission dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.open(activity, "Places");
        activity.findViewById(R.id.poi_module_map_button).performClick();
        AppRun.settle();

        GoogleMap map = getField(activity.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        // the tourist office has no coordinates
        assertEquals(Arrays.asList("Town museum", "City library", "Open-air pool"), titles);
        // The camera is moved to bounds around all markers: 51.0433 is the smallest latitude and
        // 13.7410 the largest longitude of the three places.
        LatLngBounds bounds = getField((CameraUpdate) getField(map, "camera"), "bounds");
        assertEquals(51.0433, bounds.southwest.latitude, 1e-9);
        assertEquals(13.7410, bounds.northeast.longitude, 1e-9);

        // the system builds the screen again, e.g. after a rotation
        activity.recreate();
        AppRun.settle();
        // The old reference points at the destroyed instance, so the new one is taken from
        // TitanApp.
        activity = (MainActivity) TitanApp.getInstance().getMainActivity();
        map = getField(activity.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        // The map is filled again after recreation with the same three markers, and the title
        // stays on Places.
        assertEquals(3, markers(map).size());
        assertEquals("Places", activity.getSupportActionBar().getTitle());

        ((GoogleMap.OnInfoWindowClickListener) getField(map, "onInfoWindowClickListener")).onInfoWindowClick(markers(map).get(2));
        AppRun.settle();
        assertEquals("Open-air pool", text(Screen.shown(activity).getView(), R.id.poi_detail_company_title));
    }

    // ---- helpers ----

    private RecyclerView list() {
        // The list of whatever fragment is shown, so it follows the list after each navigation.
        return (RecyclerView) Screen.shown(activity).getView().findViewById(R.id.poi_module_list_view);
    }

    /** The titles of the list's rows, section and category rows included. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (String text : AppRun.visibleText(list())) {
            // Characters U+E000 to U+F8FF lie in Unicode's private use area, where icon fonts put
            // their glyphs.
            if (text.chars().noneMatch(c -> c >= 0xE000 && c <= 0xF8FF)) { // icon glyphs
                rows.add(text);
            }
        }
        return rows;
    }

    /** The length of the cached list, -1 while there is none. */
    private static int cached(String uuid) {
        JSONArray list = new JsonFileCache().readJsonArray(uuid);
        // readJsonArray gives null when nothing is cached, which maps to -1 and keeps
        // waitFor(cached == 0) from passing early.
        return list == null ? -1 : list.length();
    }

    /** The markers the map stand-in keeps, read from its field. */
    static List<Marker> markers(GoogleMap map) {
        // The markers field is a list the map object keeps of every added marker, in the order
        // added.
        return getField(map, "markers");
    }

    private static String text(View view, int id) {
        // Fails with ClassCastException if the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
