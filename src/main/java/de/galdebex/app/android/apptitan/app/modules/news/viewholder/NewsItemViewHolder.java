/*
 * Binds one news entry into a list row. bind stores the NewsItem and fills or hides the date,
 * title, description and thumbnail views. The row's click listener later reads that stored item to
 * open a detail fragment. The showDescription flag is fixed at construction and decides the
 * description's final visibility on every bind. The child views are looked up once in the
 * constructor and reused each time a recycled holder is bound again.
 */
package de.galdebex.app.android.apptitan.app.modules.news.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.core.util.date.DateFactory;
import de.galdebex.android.toolbox.core.util.StringUtils;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.news.model.NewsItem;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsDetailFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.Locale;

public class NewsItemViewHolder extends RecyclerView.ViewHolder {

    private TitanImageView imageView;
    private ApptitanTextView titleView, dateView, descriptionView;
    private boolean showDescription;

    /**
     * Set by bind and read by the click listener when the row is tapped, so a click acts on the
     * most recently bound entry.
     */
    public NewsItem item;

    public NewsItemViewHolder(LinearLayout linearLayout, boolean showDescription) {
        super(linearLayout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.getJson() == null) {
                    return;
                }
                // The detail fragment receives the title and the full JSON, and replacing with a
                // back stack entry lets back navigation return to the list.
                NewsDetailFragment newsDetailFragment = NewsDetailFragment.newInstance(item.getTitle(), item.getJson());
                TitanApp.getInstance().getMainActivity().showFragment(newsDetailFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
            }
        });

        this.imageView = linearLayout.findViewById(R.id.news_image_image_view);
        this.titleView = linearLayout.findViewById(R.id.news_item_title);
        this.dateView = linearLayout.findViewById(R.id.news_item_date);
        this.descriptionView = linearLayout.findViewById(R.id.news_item_description);

        this.showDescription = showDescription;
    }

    public void bind(NewsItem item) {
        this.item = item;

        // getPubDate returns null when "pub_date" is absent; such an item shows no date.
        if (this.item.getPubDate() != null && StringUtils.isNotEmpty(this.item.getPubDate().optString("date"))) {
            // The stored date text is parsed with the pattern yyyy-MM-dd HH:mm:ss under a German
            // locale. It is reformatted as day.month.two-digit-year, hour:minute, followed by "
            // Uhr".
            String date = DateFactory.parse(this.item.getPubDate().optString("date"), "yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
                    .format("dd.MM.yy, HH:mm") + " Uhr";
            this.dateView.setText(date);
            this.dateView.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        } else {
            this.dateView.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(this.item.getTitle())) {
            this.titleView.setText(this.item.getTitle());
            this.titleView.setVisibility(View.VISIBLE);
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(this.item.getDescription())) {
            // Case-insensitive and non-greedy, so each match runs from a <script opening to the
            // nearest following "/>" or "</script>". Script blocks are removed before the HTML is
            // turned into text.
            String pattern = "(?i)<script.*?(/>|</script>)";
            String html = this.item.getDescription().replaceAll(pattern, "");
            // Converting to plain text drops the markup. The replacements below put a space where
            // fromHtml left object replacement characters, collapse doubled spaces, turn line
            // breaks into spaces and trim the ends, so the description reads as one line.
            String description = Html.fromHtml(html, null, null).toString();
            description = description.replace('\uFFFC', ' ');
            description = description.replace("  ", " ");
            description = description.replace("\n", " ");
            description = description.trim();

            this.descriptionView.setString(description);
            this.descriptionView.setVisibility(View.VISIBLE);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }

        // the showDescription flag overrides the visibility chosen above
        if (showDescription) {
            this.descriptionView.setVisibility(View.VISIBLE);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }

        if (item.getFileId() != null) {
            // The file id is resolved to a thumbnail-sized URL and center-cropped to fill the
            // image view.
            String imageUrl = ImageSizes.resolveImageUrl(item.getFileId(), ImageScaleMode.THUMBNAIL);
            this.imageView
                    .setUrl(imageUrl)
                    .setScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .load();
            this.imageView.setVisibility(View.VISIBLE);
        } else {
            this.imageView.setVisibility(View.GONE);
        }
    }
}
