/*
 * Row holder for the header at the top of a voucher list. setItem must be called before bind,
 * which reads the stored item's header_image src, resolves a URL for width-based scaling and loads
 * it fit-centred into the image view.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

public class VoucherHeaderViewHolder extends RecyclerView.ViewHolder {
  public VoucherItem item;
  TitanImageView headerImage;

  public VoucherHeaderViewHolder(LinearLayout v) {
    super(v);

    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks on the header are swallowed.
      }
    });

    headerImage = v.findViewById(R.id.recycler_header_image);

  }

  public void setItem(VoucherItem item) {
    this.item = item;
  }


  public void bind() {
    String imageUrl = item.getJson().optJSONObject("header_image").optString("src");



    // Only the visible case is set here; this method never hides the image view, so its visibility
    // comes from the layout or an earlier bind.
    if(imageUrl != null) {
      headerImage.setVisibility(View.VISIBLE);

      imageUrl = ImageSizes.resolveImageUrl(imageUrl, ImageScaleMode.SCALE_TO_WIDTH);

      headerImage
          .setUrl(imageUrl)
          .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
          .load();
    }
  }

}
