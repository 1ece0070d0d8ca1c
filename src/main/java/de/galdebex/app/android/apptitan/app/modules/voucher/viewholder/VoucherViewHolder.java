/*
 * Row holder for one voucher in a list. bind fills in the title, shows an overlay when
 * VoucherPrefs reports the voucher's uuid as voided, builds a validity line from the formatted
 * dates, and loads or hides the image. Tapping the row opens a VoucherDetailFragment for the bound
 * item through the main activity, using the REPLACE_WITH_BACKSTACK action. setItem must be called
 * before bind and before any tap, because both read the item field.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;
import de.galdebex.app.android.apptitan.app.modules.voucher.store.VoucherPrefs;
import de.galdebex.app.android.apptitan.app.modules.voucher.ui.VoucherDetailFragment;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;

public class VoucherViewHolder extends RecyclerView.ViewHolder {
  public VoucherItem item;
  ApptitanTextView titleView;
  ApptitanTextView statusView;
  TitanImageView image;
  LinearLayout devaluedScreen;

  public VoucherViewHolder(LinearLayout v) {
    super(v);

    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VoucherItem voucherItem = item;
        FragmentAction action = FragmentAction.REPLACE_WITH_BACKSTACK;

        // A voucher without JSON opens nothing.
        if (voucherItem.getJson() == null) {
          return;
        }

        VoucherDetailFragment fragment = VoucherDetailFragment.newInstance(voucherItem.getTitle(),
            voucherItem.getJson());

        TitanApp
            .getInstance()
            .getMainActivity()
            .showFragment(fragment, action);
      }
    });

    image = v.findViewById(R.id.voucher_image_view);
    devaluedScreen = v.findViewById(R.id.voucher_devalued_screen);
    titleView = v.findViewById(R.id.voucher_title);
    statusView = v.findViewById(R.id.voucher_status);
  }

  public void setItem(VoucherItem item) {
    this.item = item;
  }


  public void bind() {
    titleView.setString(item.getTitle());

    // Voided state is looked up on each bind, so the overlay reflects the stored state whenever
    // the row is bound again.
    if (VoucherPrefs.isVoided(item.getUuid())) {
      devaluedScreen.setVisibility(View.VISIBLE);
    } else {
      devaluedScreen.setVisibility(View.GONE);
    }

    String fromString = item.getValidFrom();
    String untilString = item.getValidUntil();

    // The line is built as the prefix, then the start date and a space, then the separator and the
    // end date. With both dates it reads prefix + from + " " + separator + until; with only an end
    // date it reads prefix + separator + until; with neither date the view is hidden.
    if (fromString != null || untilString != null) {
      String statusString = TitanApp.getInstance().getString(R.string.voucher_date_prefix);

      if (fromString != null) {
        statusString += fromString + " ";
      }

      if (untilString != null) {
        statusString += TitanApp.getInstance().getString(R.string.voucher_date_seperator) + untilString;
      }

      statusView.setText(statusString);

      statusView.setVisibility(View.VISIBLE);

    } else {
      statusView.setVisibility(View.GONE);
    }


    // Both branches set visibility explicitly because a recycled holder may still show the
    // previous voucher's image.
    if(item.getImage() == null) {
      image.setVisibility(View.GONE);
    } else {
      image.setVisibility(View.VISIBLE);

      String imageUrl = item.getImage();

      imageUrl = ImageSizes.resolveImageUrl(imageUrl, ImageScaleMode.SCALE_TO_WIDTH);

      image
          .setUrl(imageUrl)
          .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
          .load();

    }
  }

}
