/*
 * Holds an optional header image row; bindImage loads and shows the image when the given URL is a
 * valid string and collapses the view otherwise.
 */
package de.galdebex.app.android.apptitan.app.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.android.toolbox.core.util.StringUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

public class HeaderImageViewHolder extends RecyclerView.ViewHolder {

    private TitanImageView headerImage;
    private String imageUrl;

    public HeaderImageViewHolder(View itemView) {
        super(itemView);

        headerImage = itemView.findViewById(R.id.recycler_header_image_titan);
    }

    public void bindImage(String url) {

        imageUrl = url;
        if (StringUtils.isValidString(imageUrl)) {
            // The stored path becomes a loadable address through FileProxy and the app config,
            // then is scaled to fit inside the view without cropping.
            String realUrl = FileProxy.buildUrl(TitanApp.getInstance().getConfig(), imageUrl);
            headerImage.setUrl(realUrl).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
            headerImage.setVisibility(View.VISIBLE);
        } else {
            // GONE frees the row's space and also hides an image left over from an earlier bind of
            // a recycled holder.
            headerImage.setVisibility(View.GONE);
        }
    }

}
