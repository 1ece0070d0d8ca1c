/*
 * Shows a YouTube mobile page for one item inside a WebView. newInstance packs the title and the
 * item JSON into the arguments as strings, and onCreate parses them back. onCreateView shows the
 * progress indicator, reads the item's "parameter" field and calls loadPage. loadPage either loads
 * the page with JavaScript enabled and dismisses the progress indicator when the page finishes, or
 * shows an empty-state text and dismisses it at once. The home menu action reloads the page,
 * onResume sets the action bar title and resumes the WebView, and onPause pauses it.
 */
package de.galdebex.app.android.apptitan.app.modules.youtube;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.util.TextAppearanceDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Youtube Module Fragment uses a WebView with JavaScript enabled
 * in order to open the Youtube mobile page for the item's parameter.
 */

public class YoutubeModuleFragment extends Fragment {

    /**
     * Path appended to the YouTube mobile base URL; read from the item JSON in onCreateView.
     */
    private String parameter;
    private String fragTitle;
    private JSONObject itemJsonObject;
    private TitanApp titanApp;
    private WebView webView;

    /**
     * The JSON travels as a string because a Bundle cannot hold a JSONObject directly, so dataJSON
     * must be non-null here.
     */
    public static YoutubeModuleFragment newInstance(String fragTitle, JSONObject dataJSON) {
        YoutubeModuleFragment fragment = new YoutubeModuleFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putString("itemJsonObject", dataJSON.toString());
        fragment.setArguments(args);
        return fragment;
    }

    // Calls a parameterless WebView method by name, logging any reflection failure
    private void callWebViewMethod(String name){
        // Does nothing before onCreateView has set the WebView.
        if(webView != null){
            try
            {
                // getMethod finds only public methods that take no parameters; every reflection
                // failure is logged at debug level and swallowed, so a missing method never stops
                // the lifecycle call.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                Log.d("YoutubeModule", "No such method: " + name + e);
            }
            catch (IllegalAccessException e)
            {
                Log.d("YoutubeModule", "Illegal Access: " + name + e);
            }
            catch (InvocationTargetException e)
            {
                Log.d("YoutubeModule", "Invocation Target Exception: " + name + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_youtube, container, false);

        //Fill Content
        titanApp = TitanApp.getInstance();
        // The indicator stays up until loadPage's empty branch or the WebViewClient's
        // onPageFinished dismisses it.
        ProgressHelper.show(titanApp.getMainActivity());
        // optString returns an empty string when the key is missing, so parameter is never null
        // here. itemJsonObject must already have been parsed by onCreate.
        parameter = itemJsonObject.optString("parameter");
        webView = rootView.findViewById(R.id.youtube_module_webview);
        loadPage();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, itemJsonObject and fragTitle stay null.
        if (getArguments() != null) {
            String strJsonObject = getArguments().getString("itemJsonObject");
            try {
                // A parse failure is only printed, and itemJsonObject then stays null.
                itemJsonObject = new JSONObject(strJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragTitle = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.youtube, menu);
        MenuItem home_item = menu.findItem(R.id.action_module_web_home);

        // icon typeface
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/FontAwesome.otf");
        TextAppearanceDrawable drawable = new TextAppearanceDrawable(getActivity());
        // The single code point is turned into a string and drawn with the icon font set below.
        drawable.setText(new String(Character.toChars(0xf015)));
        drawable.setTextSize(32);
        drawable.setTextColor(Color.WHITE);
        drawable.setTypeface(tf);
        home_item.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Restarts at the item's start page, dropping any navigation the user did inside the
        // WebView.
        if (itemId == R.id.action_module_web_home ) {
            loadPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadPage() {
        if(titanApp.isValidString(parameter)) {
            // The options menu is enabled only in this branch, so the home action is offered only
            // when there is a page to return to.
            setHasOptionsMenu(true);
            // Setting a WebViewClient keeps link navigation inside this WebView. onPageFinished
            // can fire more than once, so dismiss may be called repeatedly.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    ProgressHelper.dismiss();
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("http://m.youtube.com/"+parameter);
        }
        else {
            String emptyData = getActivity().getResources().getString(R.string.apptitan_empty_view_title);
            // The empty-state string resource is rendered as HTML.
            webView.loadData(emptyData, "text/html", null);
            ProgressHelper.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(fragTitle);
        // Resumes the WebView that onPause paused.
        callWebViewMethod("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own activity while the fragment is not in the foreground.
        callWebViewMethod("onPause");
    }


}
