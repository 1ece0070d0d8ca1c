/*
 * Shows one HTML content item inside a WebView. onCreate parses the item JSON from the arguments
 * into uuid, parameter and the full item object. onCreateView renders any copy stored in
 * JsonFileCache under the uuid and shows a progress wheel. Each onResume starts a download that
 * reports back through onObjectResult: a returned object is rendered, while a null result falls
 * back to the cache. renderContent fills an HTML template with the content and the theme colours,
 * then loads it either from a disk-cache file or as inline data.
 */
package de.galdebex.app.android.apptitan.app.modules.html;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.AppTheme;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HtmlFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HtmlFragment extends Fragment implements JsonDownloader.ResultListener {

    /**
     * Assigned in onCreateView. renderContent looks its views up here, so rendering requires
     * onCreateView to have run first.
     */
    private LinearLayout rootView;
    private TitanApp app;

    private JSONObject itemData;
    private String itemParameter;
    private String itemUuid;
    private String title;
    /**
     * Stays false until the first download callback. While it is false, an empty cache makes
     * fetchContent return without rendering. Once it is true, an empty cache renders the "no data"
     * text instead.
     */
    private boolean dataLoaded;

    /**
     * Stays null until the first renderContent call. onResume and onPause check for null before
     * forwarding lifecycle calls to it.
     */
    private WebView webView;

    public HtmlFragment() {
        // Required empty public constructor
    }

    /**
     * itemJson must be non-null because toString() is called on it. The object travels as JSON
     * text in the arguments Bundle and is parsed back in onCreate.
     */
    public static HtmlFragment newInstance(String title, JSONObject itemJson) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", itemJson.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Downloads itemParameter for itemUuid. The result arrives in onObjectResult.
     */
    private void loadData(boolean forceReload) {
        JsonDownloader loader = new JsonDownloader(app, itemUuid, forceReload);
        loader.listener = this;
        loader.execute(itemParameter);
    }

    /**
     * Contains three placeholders, %%content%%, %%color%% and %%linkcolor%%, which renderContent
     * replaces with plain string substitution.
     */
    private String htmlTemplate() {
        return
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\" />" +
                "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><style type=\"text/css\">html, body {" +
                "background: transparent;" +
                "color: %%color%%;" +
                "font-size: 14px;" +
                "font-family: \"HelveticaNeue\", Arial;" +
                "margin: 0;" +
                "padding: 0;" +
                "-webkit-text-size-adjust: none;" +
                "overflow: hidden;" +
                "overflow-y: scroll;" +
                "}" +
                ".alignright {" +
                "float: right;" +
                "}" +
                ".alignleft {" +
                "float: left;" +
                "}" +
                "#inner {" +
                "padding: 5px;" +
                "}" +
                "img, iframe {" +
                "max-width: 100%" +
                ";" +
                "height: auto" +
                ";" +
                "}" +
                "iframe[src*=vimeo], iframe[src*=youtube] {" +
                "display: block;" +
                "margin: 0px auto;" +
                "}" +
                "a {" +
                "color: %%linkcolor%%;" +
                "text-decoration: underlined;" +
                "}" +
                "</style></head><body>%%content%%" +
                "</body></html>"
        ;
    }


    /**
     * Renders the cached object for itemUuid. If nothing is cached and no download has answered
     * yet, it returns early and leaves the progress wheel running. Otherwise it renders, even with
     * a null object, which produces the placeholder text.
     */
    private void fetchContent() {

        JSONObject json = new JsonFileCache().readJsonObject(itemUuid);
        if (json == null && !dataLoaded) {
            return;
        }

        renderContent(json);
    }

    /**
     * json may be null. In that case the header image is left untouched and the page body becomes
     * the html_no_data string.
     */
    private void renderContent(JSONObject json) {

        String content = "";

        if (json != null) {

            TitanImageView imageView = rootView.findViewById(R.id.html_module_header_image);
            String imgURL = "";

            // The header image comes from the meta object of the item passed in the arguments, not
            // from the downloaded json.
            JSONObject meta = itemData.optJSONObject("meta");
            // The header image is shown only when meta has a header_image object with a src.
            // Without the object the image view is hidden.
            if (meta != null && meta.optJSONObject("header_image") != null) {
                meta = meta.optJSONObject("header_image");
                // If header_image exists but its src is not a valid string, the image view's
                // visibility is left as it was.
                if (app.isValidString(imgURL = meta.optString("src"))) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setUrl(ImageSizes.resolveImageUrl(imgURL, ImageScaleMode.SCALE_TO_WIDTH)).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            content = json.optString("content");
        }

        if (!app.isValidString(content)) {
            content = app.getResources().getString(R.string.html_no_data);
        }

        webView = rootView.findViewById(R.id.html_module_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        AppTheme theme = TitanApp.getInstance().getAppTheme();


        // The mask drops the alpha byte before formatting as six hex digits. For example, a font
        // colour of 0xFF336699 becomes "#336699".
        String textColor = String.format("#%06X", (0xFFFFFF & theme.getFontColor()));
        String linkColor = String.format("#%06X", (0xFFFFFF & theme.getHighlightColor()));
        String html = htmlTemplate().replace("%%content%%", content).replace("%%color%%", textColor).replace("%%linkcolor%%", linkColor);

        // pages with scripts are written to a file and loaded from there
        if (html.contains("<script")) {

            DiskCache diskCache = DiskCache.getInstance(app.getConfig(), this.getActivity());
            diskCache.put(itemUuid, "html", html.getBytes());

            String filePath = diskCache.getCacheFile(itemUuid, "html").getAbsolutePath();

            webView.loadUrl("file://" + filePath);

        } else {
            // handed over as data, not as a data: URL, so the '#' and '%' of the CSS stay text
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Closes the progress wheel opened in onCreateView, whichever branch above loaded the
        // page.
        ProgressHelper.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_html, container, false);

        app = TitanApp.getInstance();
        // Cached content is rendered right away, before the download started in onResume answers.
        fetchContent();

        // spin progress wheel
        ProgressHelper.show(app.getMainActivity());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If parsing fails, the exception is only printed, and itemData, itemUuid and
        // itemParameter stay null.
        if (getArguments() != null) {

            String json = getArguments().getString("itemJsonObject");
            try {
                itemData = new JSONObject(json);
                itemUuid = itemData.optString("uuid");
                itemParameter = itemData.optString("parameter");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            title = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray jArray) {
    }

    @Override
    public void onObjectResult(JSONObject json) {

        // The flag is set before the fallback so that fetchContent then renders even when the
        // cache is empty. For example, with a null result and no cached copy, the page shows
        // html_no_data instead of an endless spinner.
        dataLoaded = true;

        if (json != null) {
            renderContent(json);
        } else {
            ProgressHelper.dismiss();
            fetchContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The title is set again on every resume. The cast requires the host activity to be a
        // MainActivity.
        activity.getSupportActionBar().setTitle(title);
        if (webView != null) {
            webView.onResume();
        }
        // Every resume starts a new download without forcing a reload.
        loadData(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

}
