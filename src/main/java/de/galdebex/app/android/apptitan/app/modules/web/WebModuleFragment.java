/*
 * Shows a configurable web page in a WebView, with navigation through toolbar menu items, an
 * in-page bar at the top or bottom, or, for the "button" type, by registering the fragment with
 * the app as its current module. onCreate parses the module JSON and the title. onCreateView reads
 * the "parameter" URL and the "meta" object, then either shows the empty-view text or calls
 * setupWebView. setupWebView applies the meta options (request headers, navigation type, caching)
 * and loads the URL. Home actions call setupWebView again with clearHistoryOnLoad set, so the
 * start page reloads and the back history is wiped once it finishes.
 */
package de.galdebex.app.android.apptitan.app.modules.web;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.android.lunamas.util.UuidProvider;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebModuleFragment extends Fragment implements View.OnClickListener {
    private WebView webView;
    private String url;
    private JSONObject meta;
    private boolean showRefresh = true;
    private boolean showHome = true;
    /**
     * setNavigationType sets these; useToolbarNav turns false once a top or bottom bar is used,
     * and from then on onCreateOptionsMenu hides both menu items.
     */
    private boolean useToolbarNav = true;
    /**
     * Sent only with the loadUrl call in setupWebView; links that shouldOverrideUrlLoading loads
     * later go without these headers.
     */
    private Map<String, String> extraHeaders = null;

    // When set, the history is cleared after the next page has finished loading.
    private boolean clearHistoryOnLoad = false;

    /**
     * Containers for the in-page navigation bar; both are cleared and hidden at the start of each
     * setNavigationType call.
     */
    private LinearLayout topNavContainer;
    private LinearLayout bottomNavContainer;

    MenuItem refreshMenuItem;
    MenuItem homeMenuItem;

    private String fragTitle;
    private JSONObject moduleJson;
    /**
     * True only for the "button" type; onResume registers the fragment as the app's current module
     * when this is set, and onPause clears the registration.
     */
    private boolean useButtonNavigation = false;


    public static WebModuleFragment newInstance(String title, JSONObject moduleJson) {
        WebModuleFragment fragment = new WebModuleFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", moduleJson.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_module_web, container, false);
        ProgressHelper.show(TitanApp.getInstance().getMainActivity());

        url = moduleJson.optString("parameter");
        meta = moduleJson.optJSONObject("meta");

        webView = view.findViewById(R.id.web_module_webview);

        topNavContainer = view.findViewById(R.id.web_module_nav_container_top);
        bottomNavContainer = view.findViewById(R.id.web_module_nav_container_bottom);

        // In this branch setupWebView is skipped, so no WebViewClient is set and the options menu
        // is never enabled; the indicator has to be dismissed here.
        if (TitanApp.getInstance().isValidString(url) == false) {
            String emptyViewMessage = this.getActivity().getResources().getString(R.string.apptitan_empty_view_title);
            webView.loadData(emptyViewMessage, "text/html", null);
            ProgressHelper.dismiss();

        } else {
            setupWebView();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String jsonString = getArguments().getString("itemJsonObject");
            try {
                moduleJson = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragTitle = getArguments().getString("fragTitle");
        }
    }

    /**
     * Runs only after setHasOptionsMenu(true) in setupWebView. With an in-page bar, both items are
     * hidden. With meta present but no navigation flags, home is shown and refresh is hidden; with
     * no meta at all, the field defaults leave both shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web, menu);

        this.refreshMenuItem = menu.findItem(R.id.action_module_web_refresh);
        this.homeMenuItem = menu.findItem(R.id.action_module_web_home);

        if (this.homeMenuItem != null) {
            this.homeMenuItem.setVisible(!useToolbarNav ? false : showHome);
        }

        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setVisible(!useToolbarNav ? false : showRefresh);
        }
    }

    /**
     * Refresh reloads the current page and returns the superclass result. Home reloads the
     * configured start URL, clears the history after it loads, and reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_module_web_refresh:
                ProgressHelper.show(this.getActivity());
                webView.reload();
                break;
            case R.id.action_module_web_home:
                ProgressHelper.show(this.getActivity());
                clearHistoryOnLoad = true;
                setupWebView();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs at view creation and again on each home action. Each run re-applies meta, rebuilds the
     * navigation bar and installs a new WebViewClient before loading url with extraHeaders.
     */
    private void setupWebView() {
        setHasOptionsMenu(true);

        // Get the initial data from withing the item's meta attribute.
        if (meta != null) {
            // add_web_app_info defaults to false; each call either rebuilds the headers or clears
            // them.
            if (meta.optBoolean("add_web_app_info", false)) {
                this.addAppHeaders();
            } else {
                extraHeaders = null;
            }

            // A missing value means "none", which keeps toolbar navigation. An unknown value
            // matches no case in setNavigationType and behaves the same way.
            String navType = meta.optString("navigation_type_android", "none");
            setNavigationType(navType);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The offline message itself, loaded as data, finishes too and is not loaded again.
                if (!NetworkUtils.isNetworkAvailable(TitanApp.getInstance()) && !url.startsWith("data:")) {
                    String raw = "<p><h1>" + WebModuleFragment.this.getActivity().getResources().getString(R.string.network_unavailable_long) + "</h1></p>";
                    webView.loadData(raw, "text/html", null);
                }

                // The flag is used once: the first page to finish after a home action clears the
                // history, so back cannot return to pages seen before home.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    webView.clearHistory();
                }

                // Runs for every finished page, including reloads started from refresh, and closes
                // the indicator those actions showed.
                ProgressHelper.dismiss();
            }

            // Every URL is intercepted. tel and mailto go to ExternalServices with the scheme
            // prefix removed, http and https load in this view without the extra headers, and
            // other schemes are ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ExternalServices es = new ExternalServices();

                if (url.startsWith("tel:")) {
                    es.dialNumber((MainActivity) WebModuleFragment.this.getActivity(), url.replace("tel:", ""));
                } else if (url.startsWith("mailto:")) {
                    es.sendEmail((MainActivity) WebModuleFragment.this.getActivity(), "", url.replace("mailto:", ""), "", null);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }

                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.setHorizontalScrollBarEnabled(false);

        // disabled_caching overrides the cache setting made above; LOAD_NO_CACHE sends every
        // request to the network instead of using cached responses.
        if (meta != null && meta.optBoolean("disabled_caching", false)) {
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // This is a static WebView setting, so it affects every WebView in the app process, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        webView.loadUrl(url, extraHeaders);
    }

    /**
     * Builds request headers that describe the device and the app: an id from UuidProvider, the OS
     * name and release, the default locale, the device model, the app's version name, and fixed
     * core-version and app-id values. The package looked up is the app's own, and if that lookup
     * fails the version header is sent as an empty string.
     */
    private void addAppHeaders() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = TitanApp.getInstance().getMainActivity().getPackageManager().getPackageInfo(TitanApp.getInstance().getMainActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appVersionName = packageInfo != null ? packageInfo.versionName : "";

        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Appadmin-Device-ID", UuidProvider.getUuid(TitanApp.getInstance().getConfig().getAppContext(), null));
        extraHeaders.put("Appadmin-Device-OS-Name", "android");
        extraHeaders.put("Appadmin-Device-OS-Version", Build.VERSION.RELEASE);
        extraHeaders.put("Appadmin-Device-Locale", Locale.getDefault().toString());
        extraHeaders.put("Appadmin-Device-Model", Build.MODEL);
        extraHeaders.put("Appadmin-App-Version", appVersionName);
        extraHeaders.put("Appadmin-App-Core-Version", "2.3.20");
        extraHeaders.put("Appadmin-App-ID", "YOUR_APP_ID");
    }

    /**
     * Called only when meta is not null, which this method reads without a check. It first resets
     * both containers, the current-module registration and useButtonNavigation, so repeated calls
     * from home actions never stack bars. It then reads the home and refresh flags, inflates a new
     * bar and places it: "button" shows no bar and registers the fragment, while "top" and
     * "bottom" put the bar in that container and turn toolbar items off.
     */
    private void setNavigationType(String navType) {
        this.topNavContainer.setVisibility(View.GONE);
        this.topNavContainer.removeAllViews();

        this.bottomNavContainer.setVisibility(View.GONE);
        this.bottomNavContainer.removeAllViews();

        TitanApp.getInstance().setCurrentModule(null);

        this.useButtonNavigation = false;

        this.showHome = this.meta.optBoolean("navigation_home_button", true);
        this.showRefresh = this.meta.optBoolean("navigation_refresh_button", false);

        // Setup the web navigation bars.
        View navbar = LayoutInflater.from(this.getContext()).inflate(R.layout.web_navbar, null, false);
        ImageView previousButton = navbar.findViewById(R.id.webview_nav_previous);
        ImageView nextButton = navbar.findViewById(R.id.webview_nav_next);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        ImageView homeButton = navbar.findViewById(R.id.webview_nav_home);
        homeButton.setOnClickListener(this);
        homeButton.setVisibility(this.showHome ? View.VISIBLE : View.GONE);

        ImageView refreshButton = navbar.findViewById(R.id.webview_nav_refresh);
        refreshButton.setOnClickListener(this);
        refreshButton.setVisibility(this.showRefresh ? View.VISIBLE : View.GONE);

        switch (navType) {
            case "button":
                this.useButtonNavigation = true;
                TitanApp.getInstance().setCurrentModule(this);
                break;

            case "top":
                this.topNavContainer.addView(navbar);
                this.topNavContainer.setVisibility(View.VISIBLE);
                this.useToolbarNav = false;
                break;

            case "bottom":
                this.bottomNavContainer.addView(navbar);
                this.bottomNavContainer.setVisibility(View.VISIBLE);
                this.useToolbarNav = false;
                break;

            case "none":
                // Just use toolbar navigation.
                break;
        }

        navbar.setBackgroundColor(TitanApp.getInstance().getAppTheme().getBackgroundColor());
    }

    /**
     * Steps back in the WebView history and returns true when an earlier page exists; otherwise
     * returns false, leaving back handling to the caller.
     */
    public boolean goBack() {
        if (webView.canGoBack() == true) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.webview_nav_previous:
                if (webView.canGoBack() == true) {
                    webView.goBack();
                }
                break;

            case R.id.webview_nav_next:
                if (webView.canGoForward() == true) {
                    webView.goForward();
                }
                break;

            case R.id.webview_nav_home:
                ProgressHelper.show(TitanApp.getInstance().getMainActivity());
                clearHistoryOnLoad = true;
                setupWebView();
                break;

            case R.id.webview_nav_refresh:
                ProgressHelper.show(TitanApp.getInstance().getMainActivity());
                webView.reload();
                break;
        }
    }

    /**
     * Restores the title and re-applies the current-module registration that onPause removed, so
     * only a resumed fragment of the "button" type stays registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(fragTitle);

        if (this.useButtonNavigation == true) {
            TitanApp.getInstance().setCurrentModule(this);

        } else {
            TitanApp.getInstance().setCurrentModule(null);
        }

        // Resume the WebView via reflection.
        try {
            // A missing method or a failing call is only logged, and resuming carries on.
            webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();
        TitanApp.getInstance().setCurrentModule(null);

        // Pause the WebView via reflection.
        try {
            webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.d("WebModuleFragment", "");
            e.printStackTrace();
        }
    }
}
