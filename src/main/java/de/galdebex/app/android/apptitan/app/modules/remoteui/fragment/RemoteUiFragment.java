/*
 * Shows a page described by JSON, either passed in directly or downloaded and cached under a key.
 * onCreate unpacks the arguments written by newInstance; onCreateView then calls loadContent,
 * which renders cached or passed JSON through ContentLoadTask, or starts a JsonDownloader and
 * shows progress until onObjectResult. Rendering builds views from "items" with
 * RemoteUiViewFactory and runs the "actions" (push tag changes, HTTP requests whose replies are
 * only logged). List views go in one container and all other views in a scrollable one. Element
 * clicks reach openDetail, which puts a new instance of this fragment on the back stack with
 * either a URL to load or the detail JSON inline.
 */
package de.galdebex.app.android.apptitan.app.modules.remoteui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.MessageType;
import de.galdebex.app.android.apptitan.app.common.UiElementType;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.remoteui.factory.RemoteUiViewFactory;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanListView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUiFragment extends Fragment implements JsonDownloader.ResultListener {

    /**
     * Holds every non-list view, in page order.
     */
    private LinearLayout scrollLayout;
    /**
     * Holds the list views.
     */
    private LinearLayout listLayout;
    private LinearLayout rootLayout;
    private String mTitle;

    /**
     * Key for both JsonFileCache and JsonDownloader: either the item's "uuid" or the decimal hash
     * of url.
     */
    private String cacheKey;
    private String url;
    private int sourceType;
    /**
     * When 0, the key and URL come from itemJson. Otherwise the key is derived from url;
     * openDetail always passes 1.
     */
    private int createdFrom;

    private TitanApp app;
    /**
     * Set once the first download starts, so a later loadContent without a cached page starts no
     * second request.
     */
    private boolean loadAttempted;
    /**
     * Parsed argument JSON. It stays null when "null" was passed.
     */
    private JSONObject itemJson;
    /**
     * The JSON that buildPage renders. It starts as itemJson and is replaced by a cached or
     * downloaded page.
     */
    private JSONObject pageJson;
    private JsonDownloader requestTask;

    private RemoteUiViewFactory viewFactory;

    /**
     * A null json is stored as the text "null", which new
     * JSONObject rejects in onCreate, so itemJson and pageJson stay null.
     */
    public static RemoteUiFragment newInstance(String title, JSONObject json, String url, int sourceType, int createdFrom) {
        RemoteUiFragment fragment = new RemoteUiFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        if (json != null) {
            args.putString("itemJsonObject", json.toString());
        } else {
            args.putString("itemJsonObject", "null");
        }
        args.putString("url", url);
        args.putInt("sourceType", sourceType);
        args.putInt("createdFrom", createdFrom);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The task is kept so onStop() can cancel it. The listener is set before execute so the result is
     * delivered here.
     */
    private void startRequest(boolean force) {
        requestTask = new JsonDownloader(app, cacheKey, force);
        requestTask.listener = this;
        requestTask.execute(url);
    }

    private void loadContent() {
        //check cache


        JsonFileCache cache = new JsonFileCache();
        // sourceType 0 loads the page from a URL, 1 renders the passed item JSON
        if (sourceType == 0) {
            // The item supplies the key in "uuid" and the page address in "parameter", replacing
            // the url argument.
            if (createdFrom == 0) {
                cacheKey = itemJson.optString("uuid", null);
                url = itemJson.optString("parameter", null);
            } else {
                // For example, url "a" has hashCode 97, so the key is "97". A negative hash gives
                // a key starting with "-".
                cacheKey = "" + url.hashCode();
            }

            // A cache hit renders at once, without any network request.
            JSONObject jsonObject = cache.readJsonObject(cacheKey);

            if (jsonObject == null) {
                if (!loadAttempted) {
                    if (sourceType != 1 || createdFrom != 1) {
                        startRequest(false);
                        loadAttempted = true;
                    }

                    // The early return leaves rendering to onObjectResult.
                    ProgressHelper.show(getActivity());
                    return;
                } else {
                    if (sourceType == 1 && createdFrom == 1) {
                        return;
                    }
                    // Reached after a download returned null: only the URL is logged, so the
                    // empty-state text added in onObjectResult stays.
                    Log.d("RemoteUiFragment", "URL: " + url);
                }
            } else {
                // The cached page replaces the one from the arguments before rendering.
                pageJson = jsonObject;
                ContentLoadTask task = new ContentLoadTask();
                task.execute("");
            }
        } else {
            // pageJson already holds the passed item, set in onCreate.
            ContentLoadTask task = new ContentLoadTask();
            task.execute("");
        }


    }

    private void bindViews() {
        // Both containers must be found before loadContent, because showPage clears and fills
        // them.
        scrollLayout = rootLayout.findViewById(de.apptitan.mobileapi.z67p60.R.id.remote_module_linearlayout_scrollable);
        listLayout = rootLayout.findViewById(de.apptitan.mobileapi.z67p60.R.id.remote_module_linearlayout_forlist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_module_remote, container, false);
        app = TitanApp.getInstance();
        // app and the factory must exist before loadContent, which may start a request or render.
        viewFactory = new RemoteUiViewFactory(this);
        bindViews();
        loadContent();
        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sourceType = getArguments().getInt("sourceType");
            createdFrom = getArguments().getInt("createdFrom");
            mTitle = getArguments().getString("fragTitle");
            url = getArguments().getString("url");
            String itemJsonString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(itemJsonString);
                // Starting pageJson as the item lets sourceType 1 pages render without a download.
                pageJson = itemJson;
            } catch (JSONException e) {
                //do nothing
            }
        }


        // A retained instance skips onCreate on recreation, but onCreateView runs again and calls
        // loadContent with loadAttempted, cacheKey and pageJson kept.
        setRetainInstance(true);
    }


    /**
     * Pages are JSON objects, so array results are ignored.
     */
    @Override
    public void onArrayResult(JSONArray json) {

    }

    @Override
    public void onObjectResult(JSONObject json) {
        // A non-null result replaces pageJson and is rendered. JsonDownloader has already cached
        // it under cacheKey, where loadContent finds it when the view is built again.
        if (json != null) {
            ProgressHelper.dismiss();
            pageJson = json;
            ContentLoadTask task = new ContentLoadTask();
            task.execute("");
        } else {
            ApptitanTextView emptyView = new ApptitanTextView(getActivity());
            emptyView.setString(getActivity().getResources().getString(R.string.apptitan_empty_view_title));
            rootLayout.addView(emptyView);

            ProgressHelper.dismiss();
            // Retries from the cache. A cached copy is rendered if one exists; otherwise, with
            // loadAttempted set, no new request starts.
            loadContent();
        }
    }


    /**
     * Action 0 registers each string in config's "tags" array and any other value unregisters
     * them. A null config, or one without that array, changes no tag.
     */
    void updatePushTags(JSONObject config, int action) {
        JSONArray arr = config != null ? config.optJSONArray("tags") : null;
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            if (action == 0) {
                // Push tags are sent through the app-wide push handler, so they outlast this page.
                app.getPushHandler().addTag(arr.optString(i));
            } else {
                app.getPushHandler().removeTag(arr.optString(i));
            }
        }

    }

    /**
     * Entries that are not objects, or whose type is missing or unknown, are skipped, so the list
     * can be shorter than items. SEPARATOR builds an ApptitanButtonRow, while BUTTON builds a raised
     * button.
     */
    ArrayList<View> buildViews(JSONArray items) {
        int itemCount = items.length();

        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < itemCount; i++) {

            View view;

            try {
                // getJSONObject throws for non-object entries; the catch below skips them.
                JSONObject jsonItem = items.getJSONObject(i);
                UiElementType itemType = UiElementType.fromString(jsonItem.optString("type", null));
                if (itemType == null) {
                    continue;
                }
                switch (itemType) {
                    case LIST:
                        view = viewFactory.createList(jsonItem);
                        break;
                    case SEPARATOR:
                        view = viewFactory.createButton(jsonItem);
                        break;
                    case LABEL:
                        view = viewFactory.createLabel(jsonItem);
                        break;
                    case IMAGE:
                        view = viewFactory.createImage(jsonItem);
                        break;
                    case BUTTON:
                        view = viewFactory.createRaisedButton(jsonItem);
                        break;
                    default:
                        continue;
                }
                // Views keep the order of items, and showPage keeps it within each container.
                views.add(view);

            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }
        return views;
    }

    /**
     * buildPage and showPage both run in onPostExecute, so views are built and attached on the
     * main thread, as Android requires.
     */
    private class ContentLoadTask extends AsyncTask<String, Void, ArrayList<View>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<View> doInBackground(String... params) {
            // No background work happens. onPostExecute ignores this null and builds the page
            // itself.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(ArrayList<View> views) {
            showPage(buildPage());
        }

        protected void reportProgress(Void... values) {

        }

        protected ArrayList<View> buildPage(String... params) {
            // optString gives "" when "title" is missing. onResume() shows this value, and openDetail
            // passes it on to detail pages.
            mTitle = pageJson.optString("title");

            ArrayList<View> views = new ArrayList<View>();

            JSONObject cache = pageJson.optJSONObject("cache");

            if (cache != null) {
                cache.optBoolean("enabled", true);
                cache.optLong("duration", 0);
            }
            // Without "items" the list stays empty, and showPage only clears both containers.
            JSONArray items = pageJson.optJSONArray("items");
            if (items != null) {
                views = buildViews(items);
            }

            JSONArray actions = pageJson.optJSONArray("actions");
            if (actions != null) {
                // Actions run each time the page is rendered, so after a view rebuild tags are
                // sent and requests are made again.
                runActions(actions);

            }

            ProgressHelper.dismiss();
            return views;


        }

        protected void showPage(ArrayList<View> views) {
            // Clearing first stops a second render, after rotation or a later result, from adding
            // the views twice.
            listLayout.removeAllViews();
            scrollLayout.removeAllViews();
            for (View v : views) {
                // The exact class is compared, so a subclass of ApptitanListView would go into the
                // scrollable container.
                if (v.getClass() == ApptitanListView.class) {
                    listLayout.addView(v);
                } else {
                    scrollLayout.addView(v);
                    if (v.getClass() == TitanImageView.class) {
                        TitanImageView img = (TitanImageView) v;
                        // Images are loaded only here, after being added; the factory only sets
                        // their URL.
                        img.load();
                    }
                }
            }

            ProgressHelper.dismiss();
        }

    }

    public void openDetail(JSONObject json) {
        RemoteUiFragment fragment = null;

        String action = json.optString("type", null);
        if (action != null && action.equals("ajax")) {
            // An "ajax" detail is downloaded from its "url". With createdFrom 1, the cache key
            // becomes the hash of that URL.
            fragment = RemoteUiFragment.newInstance(this.mTitle, null, json.optString("url"), 0, 1);
        } else {
            // Any other detail is rendered directly as the next page's JSON.
            fragment = RemoteUiFragment.newInstance(this.mTitle, json, null, 1, 1);
        }

        if (fragment != null) {

            // The host activity must be MainActivity for this cast.
            MainActivity main = (MainActivity) getActivity();
            // Replacing with a back stack entry lets Back return to this page.
            main.showFragment(fragment, FragmentAction.REPLACE_WITH_BACKSTACK);
        }
    }

    void runActions(JSONArray actions) {
        int actionCount = actions.length();
        for (int i = 0; i < actionCount; i++) {
            try {
                // A non-object entry throws here and is skipped by the catch, and the loop goes
                // on.
                JSONObject action = actions.getJSONObject(i);
                MessageType actionType = MessageType.fromString(action.optString("type", null));
                // An unknown type is skipped, as buildViews skips unknown item types.
                if (actionType == null) {
                    continue;
                }
                // config may be null; updatePushTags and sendVolleyRequest both return without
                // effect then.
                JSONObject config = action.optJSONObject("config");

                // MessageType values without a case here are ignored.
                switch (actionType) {
                    case PUSH_TAGS_REGISTER:
                        updatePushTags(config, 0);
                        Log.d("RemoteUiFragment", " register");
                        break;
                    case PUSH_TAGS_UNREGISTER:
                        Log.d("RemoteUiFragment", " unregister");
                        updatePushTags(config, 1);
                        break;
                    case REQUEST:
                        sendVolleyRequest(config);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void sendVolleyRequest(JSONObject config) {
        // Without config no request is sent.
        if (config != null) {
            // "" when "url" is missing.
            String url = config.optString("url");

            final JSONObject parameters = config.optJSONObject("parameter");
            int method;
            // The method follows the presence of "parameter": {"url":"x","parameter":{"a":1}} is
            // sent as a POST with form field a=1.
            if (parameters == null) {
                method = Request.Method.GET;
            } else {
                method = Request.Method.POST;
            }
            StringRequest stringRequest = new StringRequest(method, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response is only logged; the page does not use it.
                                Log.d("Response:%n %s", response);
                            }
                        }, new Response.ErrorListener() {
                                @Override
                        public void onErrorResponse(VolleyError error) {
                                    Log.d("Error: ", String.valueOf(error.getMessage()));
                                }
                        }
                ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();

                            Iterator<String> iter = parameters.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                // Values become text: 1 gives "1", and a nested object gives its
                                // JSON text.
                                params.put(key, parameters.opt(key).toString());
                            }

                            return params;
                        }
                    };
                // Adding request to request queue
                app.getConfig().getRequestQueue().add(stringRequest);

            }

        }



    @Override
    public void onResume() {
        super.onResume();
        MainActivity main = (MainActivity) getActivity();
        // mTitle is the argument title until buildPage replaces it with the page's "title"; the
        // bar shows the new value on the next onResume.
        main.getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // requestTask stays null when the page came from the cache or passed JSON, so there may be
        // nothing to cancel.
        if (requestTask != null) {
            requestTask.cancel(true);
        }

    }
}
