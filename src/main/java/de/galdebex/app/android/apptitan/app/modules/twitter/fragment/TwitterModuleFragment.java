package de.galdebex.app.android.apptitan.app.modules.twitter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.twitter.adapter.TwitterAdapter;
import de.galdebex.app.android.apptitan.app.modules.twitter.model.TwitterTweet;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The twitter module shows a list of tweets loaded for the parameter of the module.
 * Refresh is implemented by using SwipeRefreshLayout and pulling the top of the list down.
 */
public class TwitterModuleFragment extends Fragment implements JsonDownloader.ResultListener
{
    // TitanApp object
    private TitanApp titanApp;

    // identifier
    private String uuid;

    // GUI elements
    private RecyclerView moduleList;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;

    // list of tweets
    private List<TwitterTweet> tweets;
    private boolean hasHeaderImage;

    // The fragment has no initial data, so the module item is transferred in fragment creation
    // in json single object format, the title as a separate string
    private String parameter;
    private String title;
    private JSONObject itemJson;

    private boolean remoteLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // read json object from module menu item
        if (getArguments() != null)
        {
            // This key must match the one written in newInstance.
            String jsonString = getArguments().getString("itemJsonObject");
            try
            {
                itemJson = new JSONObject(jsonString);
                uuid = itemJson.optString("uuid");
                parameter = itemJson.optString("parameter");
            } catch (JSONException exception)
            {
                exception.printStackTrace();
            }

            title = getArguments().getString("fragTitle");
        }
    }

    /**
     * Bundles cannot hold a JSONObject, so the item travels as its JSON string and onCreate parses
     * it back.
     */
    public static TwitterModuleFragment newInstance(String fragTitle, JSONObject itemJson)
    {
        TwitterModuleFragment fragment = new TwitterModuleFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        // itemJson must be non-null here, since toString() is called on it.
        args.putString("itemJsonObject", itemJson.toString());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Downloads JSON data from remote server.
     *
     * @param forced Whether the download is forced; true when the user pulled to refresh.
     */
    private void fetchFromServer(boolean forced)
    {
        // Show the pull top of list down refresh indicator
        refreshLayout.setRefreshing(true);

        // uuid is passed to the downloader and is also the key loadFromCache reads, so both must
        // use the same identifier. forced is true only for pull-to-refresh.
        JsonDownloader jsonDownloader = new JsonDownloader(titanApp, uuid, forced);
        // Set the listener before execute so onArrayResult reaches this fragment.
        jsonDownloader.listener = this;
        jsonDownloader.execute(parameter);
    }

    /**
     * Displays the tweets in GUI.
     * Hides the list top of list down refresh indicator
     */
    private void showTweets()
    {
        // Set adapter to the RecyclerView and specify if list has header image view
        TwitterAdapter twitterAdapter = new TwitterAdapter(titanApp, R.layout.item_module_twitter_list, tweets, hasHeaderImage);
        moduleList.setAdapter(twitterAdapter);

        // Hide the list top of list down refresh indicator
        if (refreshLayout != null)
        {
            refreshLayout.setRefreshing(false);
        }

        ProgressHelper.dismiss();
    }

    /**
     * Loads the JSON data from file cache and invokes build the list.
     */
    private void loadFromCache()
    {
        JSONArray jsonArray = new JsonFileCache().readJsonArray(uuid);

        // Without cached data, and before any download has answered, return and keep the progress
        // dialog and list empty until onArrayResult. Once a download has answered, go on with null
        // so buildTweets still shows the header or empty item and dismisses the progress dialog.
        if (jsonArray == null)
        {
            if (!remoteLoaded)
            {
                return;
            }
        }

        buildTweets(jsonArray);
    }

    /**
     * Build list of tweets from the JSON array.
     *
     * @param jsonArray Array of tweets in JSON format
     */
    private void buildTweets(JSONArray jsonArray)
    {
        tweets = new ArrayList<>();

        // check if there is a header image and if yes create header item
        JSONObject headerItem = itemJson.optJSONObject("meta");
        // When a header is present it takes position 0, ahead of the tweets. The same check in
        // onCreateView must give the same result so hasHeaderImage matches the list.
        if ((headerItem != null) &&
            (headerItem.optJSONObject("header_image") != null) &&
            (headerItem.optJSONObject("header_image").optString("src", null) != null))
        {
            hasHeaderImage = true;
            tweets.add(new TwitterTweet(headerItem, getActivity()));
        } else
        {
            hasHeaderImage = false;
        }

        // create tweets
        if (jsonArray != null)
        {
            for (int index = 0; index < jsonArray.length(); index++)
            {
                // A non-object entry gives a null tweetObject, which is the same marker the empty
                // list item uses.
                JSONObject tweetObject = jsonArray.optJSONObject(index);
                TwitterTweet twitterTweet = new TwitterTweet(tweetObject, getActivity());
                tweets.add(twitterTweet);
            }
        }

        // if the remote server has returned empty value create an empty view
        if (tweets.size() == 0)
        {
            tweets.add(new TwitterTweet(null, getActivity()));
        }

        // show tweet list
        showTweets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // get view
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_module_twitter, container, false);

        //get reference to TitanApp
        titanApp = TitanApp.getInstance();

        // set up recycler view
        moduleList = layout.findViewById(R.id.twitter_module_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        moduleList.setLayoutManager(layoutManager);
        moduleList.setHasFixedSize(true);

        JSONObject headerItem = itemJson.optJSONObject("meta");
        if ((headerItem != null) &&
            (headerItem.optJSONObject("header_image") != null) &&
            (headerItem.optJSONObject("header_image").optString("src", null) != null))
        {
            hasHeaderImage = true;
        } else
        {
            hasHeaderImage = false;
        }

        // set up SwipeRefreshLayout
        refreshLayout = layout.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                fetchFromServer(true);
            }
        });

        // If loadFromCache finds no cache, this dialog stays until the first download result
        // arrives.
        ProgressHelper.show(titanApp.getMainActivity());
        loadFromCache();

        return layout;
    }

    @Override
    public void onArrayResult(JSONArray array)
    {
        // Set this before the fallback below, so loadFromCache builds the list even when the cache
        // is empty.
        remoteLoaded = true;

        if (array != null)
        {
            buildTweets(array);
        } else
        {
            // hide refreshing indicator on network error
            if (refreshLayout != null)
            {
                refreshLayout.setRefreshing(false);
            }

            // since result is null download has failed. Load content from cache.
            loadFromCache();
        }
    }

    @Override
    public void onObjectResult(JSONObject result)
    {}

    @Override
    public void onResume()
    {
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        // Each resume starts a non-forced download. The cached list shown earlier is replaced when
        // it arrives.
        fetchFromServer(false);
    }
}
