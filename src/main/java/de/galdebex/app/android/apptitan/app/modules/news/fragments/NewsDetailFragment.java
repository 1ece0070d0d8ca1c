/*
 * Shows one news entry in full. The entry travels as a JSON string in the fragment arguments, and
 * onCreate parses it into newsJson. onCreateView uses it to fill a date, a title, an HTML
 * description in a WebView, a lead image and a read-more button, hiding each part whose data is
 * missing. The options menu offers to share the entry's link, and scrolling moves the image
 * container at half the scroll speed. newsJson must be set before onCreateView and the menu
 * callbacks run; the Fragment lifecycle provides this by calling onCreate first.
 */
package de.galdebex.app.android.apptitan.app.modules.news.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.core.util.StringUtils;
import de.galdebex.android.toolbox.core.util.date.DateFactory;
import de.galdebex.android.toolbox.core.helper.browser.BrowserFactory;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.news.model.NewsItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.ObservableScrollView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends Fragment implements ObservableScrollView.OnScrollChangedListener {

    private FrameLayout parallaxContainer;
    private TitanImageView imageView;
    private ApptitanTextView dateView;
    private ApptitanTextView titleView;
    private WebView descriptionView;
    private LinearLayout readMoreButton;
    private ObservableScrollView scrollView;

    /**
     * Parsed from the arguments in onCreate; the view and menu code below read the entry from
     * here.
     */
    private JSONObject newsJson;

    public NewsDetailFragment() {
    }

    /**
     * The entry's JSON is stored as a string in the arguments Bundle, and onCreate parses it back.
     */
    public static NewsDetailFragment newInstance(String title, JSONObject object) {
        NewsDetailFragment fragment = new NewsDetailFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", object.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a progress indicator, hands the link to ExternalServices for sharing from the
     * MainActivity, then dismisses the indicator. optString returns an empty string for an absent
     * link key, so that is what gets shared in that case.
     */
    private void shareLink() {
        String url = this.newsJson.optString("link");

        ProgressHelper.show(TitanApp.getInstance().getMainActivity());

        ExternalServices ext = new ExternalServices();
        ext.shareContent((MainActivity) this.getActivity(), null, null, url);
        ProgressHelper.dismiss();
    }

    // %%content%% is replaced with the item's description
    private String htmlTemplate() {
        // The page body has a transparent background and hidden overflow. Images and iframes are
        // capped at full width with automatic height, so embedded media fit the WebView's width.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\" />" +
                "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />" +
                "<style type=\"text/css\">" +
                "html, body {" +
                "background: transparent;" +
                "color: %%color%%;" +
                "font-size: 14px;" +
                "font-family: \"HelveticaNeue\", Arial;" +
                "" +
                "margin: 0;" +
                "padding: 0;" +
                "" +
                "-webkit-text-size-adjust: none;" +
                "overflow: hidden;" +
                "}" +
                "" +
                ".alignright {" +
                "float: right;" +
                "}" +
                "" +
                ".alignleft {" +
                "float: left;" +
                "}" +
                "" +
                "#inner {" +
                "padding: 5px;" +
                "" +
                "}" +
                "" +
                "img, iframe {" +
                "max-width: 100%;" +
                "height: auto;" +
                "}" +
                "" +
                "iframe[src*=vimeo], iframe[src*=youtube] {" +
                "display: block;" +
                "margin: 0px auto;" +
                "}" +
                "" +
                "a {" +
                "color: %%linkcolor%%;" +
                "text-decoration: underlined;" +
                "}" +
                "" +
                "</style>" +
                "</head>" +
                "<body>" +
                "%%content%%" +
                "</body>" +
                "</html>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The views are looked up first because every block below sets their content and
        // visibility.
        View newsDetailView = inflater.inflate(R.layout.fragment_module_news_detail, container, false);

        this.scrollView = newsDetailView.findViewById(R.id.news_detail_scrollview);
        this.parallaxContainer = newsDetailView.findViewById(R.id.news_detail_parallax_container);
        this.imageView = newsDetailView.findViewById(R.id.news_detail_image_view);
        this.dateView = newsDetailView.findViewById(R.id.detail_page_date);
        this.titleView = newsDetailView.findViewById(R.id.detail_page_title);
        this.descriptionView = newsDetailView.findViewById(R.id.detail_page_description);
        this.readMoreButton = newsDetailView.findViewById(R.id.news_detail_read_more_button);

        this.scrollView.setOnScrollChangedListener(this);
        // The same JSON is wrapped in a NewsItem for its getters, while some later steps read
        // newsJson directly.
        NewsItem newsItem = new NewsItem(this.newsJson);
        // The date is shown only when pubDate holds a date string that passes
        // StringUtils.isValidString. It is parsed with the pattern yyyy-MM-dd HH:mm:ss, rewritten
        // as dd.MM.yy, HH:mm plus a fixed suffix, and shown in the theme's highlight color.
        if (newsItem.getPubDate() != null && StringUtils.isValidString(newsItem.getPubDate().optString("date"))) {
            String formattedDateString = DateFactory.parse(newsItem.getPubDate().optString("date"), "yyyy-MM-dd HH:mm:ss")
                    .format("dd.MM.yy, HH:mm") + " Uhr";
            this.dateView.setText(formattedDateString);
            this.dateView.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
            this.dateView.setVisibility(View.VISIBLE);
        } else {
            this.dateView.setVisibility(View.GONE);
        }

        if (StringUtils.isValidString(newsItem.getTitle())) {
            this.titleView.setText(newsItem.getTitle());
            this.titleView.setVisibility(View.VISIBLE);
        } else {
            this.titleView.setVisibility(View.GONE);
        }

        // hasImage records whether the description's HTML already holds an img tag; below, it
        // decides whether the separate lead image is shown.
        boolean hasImage = false;
        if (StringUtils.isValidString(newsItem.getDescription())) {
            // The raw description string from the JSON is what goes into the template, and a plain
            // substring match checks it for an img tag.
            String desc = this.newsJson.optString("description");
            if (desc.contains("<img")) {
                hasImage = true;
            }

            // Handed over as data, not as a data: URL, so the '#' and '%' of the CSS stay text.
            this.descriptionView.loadDataWithBaseURL(
                    null,
                    this.htmlTemplate().replace("%%content%%", desc),
                    "text/html",
                    "UTF-8",
                    null);

            // A transparent WebView background, together with the page's transparent body, lets
            // the fragment's own background show through.
            this.descriptionView.setBackgroundColor(Color.TRANSPARENT);
            this.descriptionView.setVisibility(View.VISIBLE);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }

        // The lead image loads from the file id only when the description carries no inline image,
        // so the picture does not appear twice.
        if (newsItem.getFileId() != null && !hasImage) {
            String url = ImageSizes.resolveImageUrl(newsItem.getFileId(), ImageScaleMode.SCALE_TO_WIDTH);
            this.imageView.setUrl(url)
                            .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .load();
            this.imageView.setVisibility(View.VISIBLE);
        } else {
            this.imageView.setVisibility(View.GONE);
        }

        // The read-more button appears only for a link that passes StringUtils.isValidString. Its
        // text and icon are tinted with the theme's highlight color, the icon through a MULTIPLY
        // color filter.
        if (StringUtils.isValidString(this.newsJson.optString("link"))) {
            ApptitanTextView readMoreText = newsDetailView.findViewById(R.id.news_detail_read_more_text);
            readMoreText.setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());

            ImageView readMoreIcon = newsDetailView.findViewById(R.id.news_detail_read_more_icon);
            readMoreIcon.setColorFilter(
                    TitanApp.getInstance().getAppTheme().getHighlightColor(),
                    PorterDuff.Mode.MULTIPLY);

            this.readMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link is read again from newsJson at click time and opened through
                    // BrowserFactory. requireNonNull throws if the fragment is no longer attached
                    // to an activity.
                    BrowserFactory.create(Objects.requireNonNull(NewsDetailFragment.this.getActivity())).setUrl(NewsDetailFragment.this.newsJson.optString("link")).open();
                }
            });

            this.readMoreButton.setVisibility(View.VISIBLE);

        } else {
            this.readMoreButton.setVisibility(View.GONE);
        }

        return newsDetailView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, which adds the share action.
        this.setHasOptionsMenu(true);

        // A JSONException is only logged, which leaves newsJson null.
        if (this.getArguments() != null) {
            String json = this.getArguments().getString("itemJsonObject");
            try {
                this.newsJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.news, menu);

        // The share item is made visible unless the link string is literally "null"; otherwise the
        // menu resource decides its state.
        if (!Objects.equals(this.newsJson.optString("link"), "null")) {
            menu.findItem(R.id.action_module_news_share).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Only the share item is handled here and reported as consumed by returning true; other
        // items go to the superclass.
        if (itemId != R.id.action_module_news_share) {
            return super.onOptionsItemSelected(item);
        } else {
            this.shareLink();
        }

        return true;
    }

    @Override
    public void onScrollChanged(int l, int t) {
        // Example: scrollY 200 gives a translation of 100, so the image container moves down half
        // as far as the content scrolls and lags behind it.
        int scrollY = this.scrollView.getScrollY();
        this.parallaxContainer.setTranslationY(scrollY * 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null-checked because descriptionView is assigned only in onCreateView.
        if (this.descriptionView != null) {
            this.descriptionView.onResume();
        }

        // Clears any progress indicator left showing, such as the one from shareLink.
        ProgressHelper.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.descriptionView != null) {
            // Pauses the WebView along with the fragment, matching the resume call in onResume.
            this.descriptionView.onPause();
        }
    }
}
