package de.galdebex.app.android.apptitan.app.uielements.titanList;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.galdebex.android.toolbox.media.audio.AudioPlayer;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for an item that was selected in a list. It reads the item json
 * from its arguments and loads the item data from the server or, failing
 * that, from the disk cache.
 */
public class TitanItemFragment extends Fragment
        implements JsonDownloader.ResultListener {

    /**
     * The listener must be assigned before fetchData or loadFromCache runs, because results are
     * passed to it without a null check.
     */
    public TitanApp app;
    public String fragTitle;
    public JSONObject itemJson;
    public String uuid;
    public String parameter; //the url parameter needed to get the data for this fragment
    /**
     * Set to true by fetchData and reset to false in onCreate. loadFromCache reports null results only
     * while this is true.
     */
    public boolean loading; // indicates that we are already loading an item...
    public ResultListener listener = null; //we call this object when a valid json object arrives
    public boolean registered = false;

    //read the item json and the title from the fragment arguments
    private void readArguments() {
        // Reads the strings stored by putArguments. The keys "itemJsonObject" and "fragTitle" must
        // match on both sides.
        if (getArguments() != null) {
            String json = getArguments().getString("itemJsonObject");
            try {
                //save json object in fragment
                itemJson = new JSONObject(json);

                //get alt uuid for jsonItemCache
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragTitle = getArguments().getString("fragTitle");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read before app is assigned. Neither step depends on the other.
        readArguments();
        app = TitanApp.getInstance();
        loading = false;
        setRetainInstance(true);
    }

    /**
     * When the server sends the json, check if this instance is currently
     * attached to an activity (in case we've rotated etc...) and display
     * the item json. When there was no connection possible, load the json
     * file that was downloaded before.
     */
    @Override
    public void onArrayResult(JSONArray json) {

        //make sure we don't crash by updating the ui after the fragment has detached
        if(!isAdded() ) return;

        // A null result means the download failed, so the copy on disk is tried instead.
        if (json != null) {
            listener.onResult(json);
        } else {
            loadFromCache();
        }
    }

    @Override
    public void onObjectResult(JSONObject json) {

        //make sure we don't crash by updating the ui after the fragment has detached
        if(!isAdded() ) return;

        if (json != null) {
            listener.onResult(json);
        } else {
            loadFromCache();
        }
    }

    /**
     * Run the AsyncTask to fetch data via the network.
     */
    public void fetchData(boolean allowCache) {

        JsonDownloader downloader = new JsonDownloader(app, uuid, allowCache);
        downloader.listener = this;
        // The results come back to this fragment through onArrayResult and onObjectResult.
        downloader.execute(this.parameter);
        loading = true;

    }

    /**
     * Loads the json Files from disk into the fragment.
     */
    public void loadFromCache() {

        JsonFileCache cache = new JsonFileCache();
        // Both forms are read every time. An array wins over an object when both exist.
        final JSONArray jsonArray = cache.readJsonArray(uuid);
        final JSONObject obj = cache.readJsonObject(uuid);

        if (jsonArray != null) {
            listener.onResult(jsonArray);
        } else if (obj != null) {
            listener.onResult(obj);
        } else if (loading) {
            //TODO Fehler?
            listener.onResult((JSONArray) null);
            listener.onResult((JSONObject) null);
        }
    }

    public void putArguments(String fragTitle, JSONObject itemJson) {

        Bundle bundle = new Bundle();
        bundle.putString("fragTitle", fragTitle);
        // Stored as a string and parsed again in readArguments.
        bundle.putString("itemJsonObject", itemJson.toString());
        setArguments(bundle);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);

        // The flag keeps event bus register and unregister calls paired, so onResume and onPause can run
        // repeatedly.
        if(!registered)  {
            registered = true;
            app.getEventBus().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(registered) {
            registered = false;
            app.getEventBus().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the shared audio player so playback does not outlive this fragment.
        AudioPlayer.getInstance().stop();
    }

    /**
     * Two overloads, so a null argument must be cast to choose one, as loadFromCache does.
     */
    public interface ResultListener {
        public void onResult(JSONArray itemJsonArray);
        public void onResult(JSONObject itemJson);
    }
}
