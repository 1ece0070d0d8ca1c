package de.galdebex.app.android.apptitan.app.modules.poi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.scandata.ScanData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map Fragment for the POI Module
 */
public class PoiMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    private String title;
    private ArrayList<ScanData> poiItems;
    private TitanApp titanApp;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    public static PoiMapFragment newInstance(String pageTitle, ArrayList<ScanData> items) {
        PoiMapFragment f = new PoiMapFragment();
        // Title and items go into the arguments, each item as its JSON text and index because a
        // Bundle cannot hold a ScanData, so that a fragment the system recreates has them too.
        Bundle args = new Bundle();
        args.putString("title", pageTitle);
        ArrayList<String> jsons = new ArrayList<>();
        int[] indices = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            jsons.add(String.valueOf(items.get(i).getJson()));
            indices[i] = items.get(i).getIndex();
        }
        args.putStringArrayList("items", jsons);
        args.putIntArray("indices", indices);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        poiItems = new ArrayList<>();
        ArrayList<String> jsons = getArguments().getStringArrayList("items");
        int[] indices = getArguments().getIntArray("indices");
        for (int i = 0; i < jsons.size(); i++) {
            try {
                poiItems.add(new ScanData(new JSONObject(jsons.get(i)), indices[i]));
            } catch (JSONException e) {
                // an item without JSON (the empty list's placeholder) has no place on the map
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this layout contains the map
        RelativeLayout homeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_module_poi_maps, container, false);
        titanApp = TitanApp.getInstance();
        // map will be embedded into the layout
        return homeLayout;
    }

    /**
     * Callback which is called when the map has been loaded and is ready for displaying.
     *
     * @param map google map
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Check if we were successful in obtaining the map.
        if (googleMap == null) {
            return;
        }
        // set my location layer
        map.setMyLocationEnabled(true);
        // create boundaries object
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean located = false;
        // add a marker for each element
        for (ScanData scanData : poiItems) {
            // Only entries with index 1 and neither coordinate equal to -1 get a marker and count
            // toward the camera bounds.
            if (scanData.getIndex() == 1 && scanData.getLat() != -1 && scanData.getLng() != -1) {
                LatLng loc = new LatLng(scanData.getLat(), scanData.getLng());
                MarkerOptions marker = new MarkerOptions();
                marker.title(scanData.getTitle());
                marker.snippet(getString(R.string.poimodule_maps_infowindow_snippet));
                marker.position(loc);
                map.addMarker(marker);
                // include in boundaries
                boundsBuilder.include(loc);
                located = true;
            }
        }
        // center camera to all given markers; bounds need at least one of them
        if (located) {
            CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100);
            googleMap.moveCamera(camUpdate);
        }
        // set info window click listener
        googleMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onInfoWindowClick(Marker infoWindow) {
        for (ScanData scanData : poiItems) {
            // Matches by title, so when POIs share a title the first one in the list is opened.
            if (infoWindow.getTitle().equals((scanData).getTitle())) {
                PoiDetailFragment detailFragment = PoiDetailFragment.newInstance(scanData.getTitle(), scanData);
                titanApp.getMainActivity().showFragment(detailFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            FragmentManager fm = getFragmentManager();
            // Looks in this fragment's own FragmentManager for a map already placed in R.id.map
            // before creating one.
            mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, mapFragment).commit();
            }
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The child map is removed on pause and googleMap cleared, so onResume requests a fresh
        // map and onMapReady adds the markers again.
        SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commit();
            googleMap = null;
        }
    }
}
