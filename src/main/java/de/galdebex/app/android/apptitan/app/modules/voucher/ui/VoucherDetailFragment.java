/*
 * Shows one voucher built from the JSON handed to newInstance and lets the user void it on the
 * device. onCreate parses the argument string back into a JSONObject. onCreateView turns that
 * object into a VoucherItem, looks up the views and calls updateViews, which asks VoucherPrefs
 * whether to show the voided overlay or the void button. Confirming the dialog stores the uuid
 * through VoucherPrefs.markVoided and switches the same two views directly. onResume puts the
 * title argument into the action bar.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;
import de.galdebex.app.android.apptitan.app.modules.voucher.store.VoucherPrefs;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonRaised;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailFragment extends Fragment {

    ApptitanTextView titleView,statusView,descriptionView;
    ApptitanButtonRaised voidButton;
    TitanImageView voucherImage;
    LinearLayout devaluedScreen;

    private VoucherItem voucher;
    private TitanApp app;

    private JSONObject itemJson;
    private String fragTitle;

    /**
     * The JSON goes into the arguments bundle as a string, so it is still there when the fragment
     * is recreated, and onCreate parses it back. itemJSONObject must not be null, because toString
     * is called on it here.
     */
    public static VoucherDetailFragment newInstance(String title, JSONObject itemJSONObject){
        VoucherDetailFragment myFragment = new VoucherDetailFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", itemJSONObject.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    @SuppressWarnings("ConstantConditions")
    private void updateViews(){
        titleView.setString(voucher.getTitle());
        descriptionView.setString(voucher.getDescription());
        voidButton.setTitleText(getResources().getString(R.string.voucher_devalue_button_title));

        // Without an image the view is removed from the layout. Otherwise the URL is resolved for
        // width scaling, and the image is fitted centred.
        if (voucher.getImage()==null){
            voucherImage.setVisibility(View.GONE);
        }else {
            voucherImage.setVisibility(View.VISIBLE);
            String url = ImageSizes.resolveImageUrl(
                    voucher.getImage(),
                    ImageScaleMode.SCALE_TO_WIDTH
            );
            voucherImage.setUrl(url)
                    .setScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .load();
        }

        String dateFrom = voucher.getValidFrom();
        String dateTill = voucher.getValidUntil();

        // The status line is hidden only when both dates are missing. With from A and till B the
        // text is prefix + "A " + separator + "B". With only A it is prefix + "A " with a trailing
        // space. With only B it is prefix + separator + "B".
        if (dateFrom==null && dateTill==null){
            statusView.setVisibility(View.GONE);

        }else{
            String text = getString(R.string.voucher_date_prefix);

            if (dateFrom != null)
                text += dateFrom+" ";

            if (dateTill != null)
                text += getString(R.string.voucher_date_seperator) + dateTill;

            statusView.setText(text);
            statusView.setVisibility(View.VISIBLE);
        }

        // Voided state is read from VoucherPrefs, so the overlay and the hidden button return
        // every time the voucher is opened again.
        if (VoucherPrefs.isVoided(voucher.getUuid())){
            devaluedScreen.setVisibility(View.VISIBLE);
            voidButton.setVisibility(View.GONE);
        }else{
            devaluedScreen.setVisibility(View.GONE);
            voidButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        app = TitanApp.getInstance();

        // itemJson is set in onCreate, which runs before onCreateView. If parsing failed there, it
        // is still null when it is passed to VoucherItem.
        voucher = new VoucherItem(itemJson);

        LinearLayout detailView = (LinearLayout)inflater.inflate(
            R.layout.fragment_module_voucher_detail,
             container, false);

        voucherImage = detailView.findViewById(R.id.voucher_image_view);
        devaluedScreen = detailView.findViewById(R.id.voucher_devalued_screen);

        titleView = detailView.findViewById(R.id.voucher_title);
        statusView = detailView.findViewById(R.id.voucher_status);
        descriptionView = detailView.findViewById(R.id.voucher_description);
        voidButton = detailView.findViewById(R.id.voucher_void_button);

        voidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoidDialog();
            }
        });

        // updateViews touches every view field, so it must run only after all of the findViewById
        // lookups above.
        updateViews();

        return detailView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            String jsonObjectString = getArguments().getString("itemJsonObject");

            try {
                this.itemJson = new JSONObject(jsonObjectString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.fragTitle = getArguments().getString("fragTitle");
        }
    }

    /**
     * Because the dialog is not cancelable, it closes only through its buttons. The negative
     * button just cancels. The positive one persists the uuid, shows a toast on the main activity
     * and applies the same visibility pair as the voided branch of updateViews, without reading
     * the preferences again.
     */
    public void showVoidDialog(){
        AlertDialog.Builder voidDialog = new AlertDialog.Builder(getActivity());

        voidDialog.setMessage(
                R.string.voucher_devalue_dialog_message)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.voucher_devalue_dialog_pos,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VoucherPrefs.markVoided(voucher.getUuid());
                                Toast.makeText(app.getMainActivity(),
                                        R.string.voucher_devalue_toast,
                                        Toast.LENGTH_SHORT)
                                        .show();
                                devaluedScreen.setVisibility(View.VISIBLE);
                                voidButton.setVisibility(View.GONE);
                            }
                        })
                .setNegativeButton(
                        R.string.voucher_devalue_dialog_neg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = voidDialog.create();
        alert.show();
    }

    /**
     * The host activity is cast to MainActivity, so this fragment works only inside that activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(fragTitle);
    }
}
