/*
 * Shows one route's name, address, map marker and a button that hands its coordinates to an
 * external map app. The caller's item JSON reaches onCreate as a string argument, which supplies
 * the uuid (the cache and download key) and the download parameter. onCreateView binds the views,
 * shows a progress indicator, draws any cached copy at once and loads the header image from the
 * item's meta. Each onResume starts a download, and onObjectResult then draws the server copy or
 * falls back to the cache. Every call to showRoute ends the progress indicator, even when it has
 * nothing to draw.
 */
package de.galdebex.app.android.apptitan.app.modules.route;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This provides a detail view for a route with its address, a map and a button to start the navigation.
 */
public class RouteDetailFragment extends Fragment implements JsonDownloader.ResultListener {

    /**
     * Key for both the file cache lookup and the JsonDownloader; set in onCreate from the item's
     * "uuid", or an empty string when that key is missing.
     */
    private String uuid;
    /**
     * Passed to JsonDownloader.execute as the download argument; taken from the item's "parameter"
     * key.
     */
    private String parameter;
    private String fragTitle;
    /**
     * Coordinates written by showRoute, where -1 marks a missing value; the map callback and the
     * navigation dialog read them later, so they always hold the most recently shown route.
     */
    private double longitude;
    private double latitude;
    private TitanImageView headerImage;
    private ApptitanTextView titleView;
    private ApptitanTextView addressView;
    /**
     * Map zoom from the route's "zoom" key, 14 when absent; the navigation intent uses its own
     * fixed zoom instead.
     */
    private int zoom;

    private SupportMapFragment mapFragment;
    private FloatingActionButton navigateButton;
    private GoogleMap googleMap;
    private View rootView;

    private TitanApp app;
    private JSONObject itemJson;
    /**
     * Becomes true once the server has answered; until then an empty cache leaves the progress
     * indicator running.
     */
    private boolean serverLoaded;

    /**
     * set all parameters for creating the fragment.
     */
    public static RouteDetailFragment newInstance(String fragTitle, JSONObject itemJsonObject) {
        RouteDetailFragment fragment = new RouteDetailFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        // The item JSON travels as a string in the arguments and is parsed back when the fragment
        // is created; fragTitle becomes the title shown on screen.
        args.putString("itemJsonObject", itemJsonObject.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * tries to load the newest version of the route from the server.
     */
    private void loadRoute(boolean forceBackgroundDownload) {
        // The listener must be set before execute so the result reaches onObjectResult. Because
        // onResume calls this, every return to the fragment starts a new download.
        JsonDownloader jsonDownloader = new JsonDownloader(app, uuid, forceBackgroundDownload);
        jsonDownloader.listener = this;
        jsonDownloader.execute(parameter);
    }

    /**
     * tries to load the last version of the route from cache.
     */
    private void loadCachedRoute() {
        final JsonFileCache fileCache = new JsonFileCache();
        final JSONObject json = fileCache.readJsonObject(uuid);
        if (json == null) {
            // keep waiting for the server as long as it has not answered yet
            if (!serverLoaded) return;
        }

        // Reached with null only after the server answered without data; showRoute(null) draws
        // nothing and just dismisses the progress indicator.
        showRoute(json);
    }

    private void bindViews() {
        headerImage = rootView.findViewById(R.id.route_detail_header_image);
        // The map lives inside this fragment's layout, so it is looked up through the child
        // fragment manager rather than the activity's.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));

        titleView = rootView.findViewById(R.id.route_title);
        addressView = rootView.findViewById(R.id.route_address);
        navigateButton = rootView.findViewById(R.id.route_navigate_button);
    }

    private void loadHeaderImage(JSONObject meta) {
        JSONObject headerImageJson = meta.optJSONObject("header_image");
        if (headerImageJson != null) {
            final String src = headerImageJson.optString("src", null);
            if (src != null) {
                // The src is turned into a URL scaled to the view width, then shown whole with
                // FIT_CENTER.
                final String url = ImageSizes.resolveImageUrl(src, ImageScaleMode.SCALE_TO_WIDTH);
                headerImage.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
            }
        }
    }

    private void showRoute(JSONObject route) {
        if (route != null) {
            // Falls back to a placeholder string when the route has no "name".
            String title = route.optString("name", getString(R.string.route_title_placeholder));
            titleView.setText(title);

            // Builds the street, a CRLF, then zip and city joined by a space. For example, street
            // "Main 1", zip "12345" and city "Town" give "Main 1\r\n12345 Town". Without a street
            // only the second line remains; with neither zip nor city only the street line and its
            // line break remain.
            String address = "";
            if(route.optString("street", null) != null){
                address += route.optString("street", null) + "\r\n";
            }

            if (route.optString("zip_code", null) != null && route.optString("city", null) != null) {
                address += route.optString("zip_code", null) + " " + route.optString("city", null);
            } else if (route.optString("zip_code", null) != null) {
                address += route.optString("zip_code", null);
            } else if (route.optString("city", null) != null) {
                address += route.optString("city", null);
            }

            addressView.setText(address);

            // -1 is the missing-value marker, checked again in the map callback.
            latitude = route.optDouble("lat", -1);
            longitude = route.optDouble("lng", -1);
            zoom = route.optInt("zoom", 14);

            // The callback runs once the map is ready and reads the fields at that moment. clear()
            // removes the earlier marker, because showRoute can run twice: once for the cache and
            // once for the server copy.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;

                    // A coordinate of exactly -1 counts as missing, so no marker is drawn and the
                    // camera is not moved.
                    if (latitude != -1 && longitude != -1) {
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
                        googleMap.moveCamera(cameraUpdate);

                    }


                }
            });

            int color = app.getAppTheme().getHighlightColor();
            navigateButton.setColorNormal(color);

            // Set again on every showRoute. The handler reads the fields when clicked, so it
            // always uses the latest coordinates.
            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setMessage(R.string.poimodule_map_intent_alert_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.poimodule_map_intent_alert_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // For example, lat 52.5 and lng 13.4 give
                                    // "geo:52.5,13.4?q=52.5%2C13.4&z=16"; Uri.encode turns the
                                    // comma in the query into %2C.
                                    String uriBegin = "geo:" + latitude + "," + longitude;
                                    String query = latitude + "," + longitude;
                                    String encodedQuery = Uri.encode(query);
                                    String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                                    Uri uri = Uri.parse(uriString);
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            });
                    builder.setNegativeButton(R.string.poimodule_map_intent_alert_no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        // Outside the null check, so a missing route still ends the progress indicator started in
        // onCreateView.
        ProgressHelper.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_module_route, container, false);
        // app must be set before loadCachedRoute, because showRoute reads the theme from it.
        app = TitanApp.getInstance();
        ProgressHelper.show(app.getMainActivity());

        bindViews();
        // A cached route is drawn right away; the download started in onResume may replace it
        // later.
        loadCachedRoute();

        try {
            // load header image, if one is set
            JSONObject meta = itemJson.getJSONObject("meta");
            if (meta != null) {
                loadHeaderImage(meta);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are set by newInstance; without them the uuid, the parameter and itemJson stay
        // null.
        if (getArguments() != null) {
            fragTitle = getArguments().getString("fragTitle");
            String itemJsonString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(itemJsonString);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onArrayResult(JSONArray result) {
    }

    @Override
    public void onObjectResult(JSONObject result) {
        // Set before the branch so that, on a null result, loadCachedRoute knows the server is
        // done and ends the progress indicator even if the cache is empty.
        serverLoaded = true;
        if (result != null) {
            showRoute(result);
        } else {
            loadCachedRoute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // show the fragment title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);

        // start loading fresh data in the background
        loadRoute(false);
    }

}
