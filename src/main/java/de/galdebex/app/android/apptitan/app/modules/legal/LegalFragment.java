/*
 * Shows a legal-information screen. It has contact lines, optional phone, mail and web buttons, a
 * description, a block about the creator ("reseller") and a device diagnostics text. onCreate
 * parses uuid and parameter from the item JSON. onCreateView renders any cached object and wires
 * swipe-to-refresh to a forced download, and onResume starts a normal download. onObjectResult
 * renders the downloaded object or, on null, falls back to the cache. showInfo looks up the views
 * and stores the data, then populateInfo fills them. populateInfo always ends by writing device
 * info, stopping the refresh indicator and dismissing the progress wheel.
 */
package de.galdebex.app.android.apptitan.app.modules.legal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.UuidProvider;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButton;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LegalFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LegalFragment extends Fragment implements JsonDownloader.ResultListener {

    private LinearLayout rootView;
    private TitanApp app;
    /**
     * Created in onCreateView. The button listeners use it to dial, send mail or open a website.
     */
    private ExternalServices actions;

    private String itemParameter;
    private String title;

    private String itemUuid;
    private SwipeRefreshLayout refreshLayout;

    /**
     * These view fields stay null until showInfo runs with a non-null object. populateInfo depends
     * on them having been assigned first.
     */
    private LinearLayout infoContainer;
    private ApptitanTextView infoText;
    private LinearLayout buttonSeparator;
    private ApptitanButtonFlat phoneButton;
    private ApptitanButtonFlat mailButton;
    private ApptitanButtonFlat webButton;

    private LinearLayout descriptionContainer;
    private ApptitanTextView descriptionText;

    private LinearLayout resellerContainer;
    private ApptitanTextView resellerName;
    private ApptitanTextView resellerSlogan;
    private TitanImageView resellerImage;
    private ApptitanButton resellerWebButton;
    /**
     * Both are read by the button listeners at click time, so a tap always acts on the most
     * recently shown data.
     */
    private JSONObject info;
    private JSONObject reseller;

    public LegalFragment() {
        // Required empty public constructor
    }

    public static LegalFragment newInstance(String title, JSONObject itemJson) {
        LegalFragment fragment = new LegalFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("itemJsonObject", itemJson.toString());
        fragment.setArguments(args);
        // The fragment instance is kept across activity recreation. Its fields survive, but
        // onCreateView runs again and inflates a new rootView.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * forceReload is true only from the swipe-to-refresh gesture. The result arrives in
     * onObjectResult.
     */
    private void loadData(boolean forceReload) {

        JsonDownloader loader = new JsonDownloader(app, itemUuid, forceReload);
        loader.listener = this;
        loader.execute(itemParameter);
    }

    private void bindButtons() {
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.dialNumber(app.getMainActivity(), info.optString("phone"));
            }
        });

        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.sendEmail(app.getMainActivity(), "", info.optString("mail"), null, null);
            }
        });

        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.openWebsite(app.getMainActivity(), info.optString("web"));
            }
        });

        resellerWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.openWebsite(app.getMainActivity(), "http://" + reseller.optString("host"));
            }
        });
    }


    /**
     * Renders only when a cached object exists for itemUuid. Otherwise nothing changes until a
     * download answers.
     */
    private void fetchInfo() {
        JSONObject json = new JsonFileCache().readJsonObject(itemUuid);
        if (json != null) {
            showInfo(json);
        }
    }


    /**
     * Builds the diagnostic text: device model, Android release and API level, app version name, a
     * fixed core version and the identifier from UuidProvider. If package info cannot be read, the
     * version is empty.
     */
    private void fillDeviceInfo() {

        ApptitanTextView devInfo = rootView.findViewById(R.id.devinfo);
        PackageInfo pInfo = null;
        try {
            pInfo = app.getMainActivity().getPackageManager().getPackageInfo(app.getMainActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo != null ? pInfo.versionName : "";
        String id = UuidProvider.getUuid(app.getConfig().getAppContext(), null);

        String dev = "Gerät: " + Build.MODEL + "\n";
        dev += "Android-Version " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
        dev += "App-Version: " + version + "\n";
        dev += "Core-Version: 2.3.20\n";
        dev += "ID: " + id + "\n";
        devInfo.setText(dev);

    }

    /**
     * Views are looked up again on every call. This keeps the fields bound to the current
     * rootView, which onCreateView replaces each time it runs.
     */
    private void showInfo(JSONObject json) {

        info = json;

        infoContainer = rootView.findViewById(R.id.info_container);

        if (json != null) {

            ApptitanTextView responsible = rootView.findViewById(R.id.legal_responsibilty_title_text_view);
            infoText = rootView.findViewById(R.id.legal_informations);

            buttonSeparator = rootView.findViewById(R.id.legal_button_seperator);
            phoneButton = rootView.findViewById(R.id.legal_phone_button);

            mailButton = rootView.findViewById(R.id.legal_mail_button);
            webButton = rootView.findViewById(R.id.legal_web_button);

            descriptionContainer = rootView.findViewById(R.id.legal_description_container);
            descriptionText = rootView.findViewById(R.id.legal_description);

            resellerContainer = rootView.findViewById(R.id.reseller_container);
            resellerName = rootView.findViewById(R.id.legal_reseller_name);
            resellerSlogan = rootView.findViewById(R.id.legal_reseller_slogan);
            resellerImage = rootView.findViewById(R.id.legal_reseller_imageview);
            resellerWebButton = rootView.findViewById(R.id.legal_reseller_web_button);

            // The view fields above must be assigned before populateInfo and bindButtons run,
            // because both use them.
            populateInfo(json);
            bindButtons();

        } else {
            infoContainer.setVisibility(View.GONE);
            populateInfo(null);
        }
    }

    private void populateInfo(JSONObject json) {

        if (json != null) {

            // The fields line1 to line5, phone, mail and web are appended in that order, and only
            // the valid ones are kept, each followed by a newline. For example, line1 "A", line3
            // "B" and phone "123" give "A\nB\n123\n".
            String infoString = "";

            if (app.isValidString(json.optString("line1"))) {
                infoString += json.optString("line1") + "\n";
            }
            if (app.isValidString(json.optString("line2"))) {
                infoString += json.optString("line2") + "\n";
            }
            if (app.isValidString(json.optString("line3"))) {
                infoString += json.optString("line3") + "\n";
            }
            if (app.isValidString(json.optString("line4"))) {
                infoString += json.optString("line4") + "\n";
            }
            if (app.isValidString(json.optString("line5"))) {
                infoString += json.optString("line5") + "\n";
            }

            if (app.isValidString(json.optString("phone"))) {
                infoString += json.optString("phone") + "\n";
            }
            if (app.isValidString(json.optString("mail"))) {
                infoString += json.optString("mail") + "\n";
            }
            if (app.isValidString(json.optString("web"))) {
                infoString += json.optString("web") + "\n";
            }

            infoText.setText(infoString);

            if (app.isValidString(json.optString("text"))) {
                descriptionText.setText(json.optString("text"));
            } else {
                descriptionContainer.setVisibility(View.GONE);
            }

            // The separator is hidden only when phone, mail and web are all invalid. Any one valid
            // value keeps it.
            boolean hideButtons = true;

            if (!app.isValidString(json.optString("phone"))) {
                phoneButton.setVisibility(View.GONE);
            } else {
                hideButtons = false;
            }

            if (!app.isValidString(json.optString("mail"))) {
                mailButton.setVisibility(View.GONE);
            } else {
                hideButtons = false;
            }


            if (!app.isValidString(json.optString("web"))) {
                webButton.setVisibility(View.GONE);
            } else {
                hideButtons = false;
            }

            if (hideButtons) {
                buttonSeparator.setVisibility(View.GONE);
            }

            reseller  = json.optJSONObject("reseller");

            if (reseller != null) {

                resellerName.setString("Erstellt mit " + reseller.optString("name"));
                resellerSlogan.setString(reseller.optString("slogan"));
                resellerWebButton.setTitleText(reseller.optString("host"));
                // The reseller web button is hidden here on every call, right after its title is
                // set.
                resellerWebButton.setVisibility(View.GONE);

                if (app.isValidString(reseller.optString("logo")) && app.isValidString(reseller.optString("host"))) {

                    String logoURL = "http://" + reseller.optString("host") + "/" +  reseller.optString("logo");
                    resellerImage.setVisibility(View.VISIBLE);

                    ImageSizes.resolveImageUrl(logoURL, ImageScaleMode.SCALE_TO_WIDTH);

                    resellerImage.setUrl(logoURL).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
                } else {
                    resellerImage.setVisibility(View.GONE);
                }

            } else {
                resellerContainer.setVisibility(View.GONE);
            }

        } else {
            resellerContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
        }

        // Device info is written on every path, including when the object is null.
        fillDeviceInfo();

        // This can run from fetchInfo inside onCreateView before refreshLayout has been assigned,
        // so the field may still be null here.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        ProgressHelper.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_legal, container, false);

        app = TitanApp.getInstance();
        actions = new ExternalServices();

        // This runs before refreshLayout is looked up and before the progress wheel is shown.
        fetchInfo();

        refreshLayout = rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the swipe gesture forces a reload. onResume downloads without forcing.
                loadData(true);
            }
        });

        // spin progress wheel
        ProgressHelper.show(app.getMainActivity());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            String json = getArguments().getString("itemJsonObject");
            try {
                JSONObject obj = new JSONObject(json);
                itemUuid = obj.optString("uuid");
                itemParameter = obj.optString("parameter");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            title = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray json) {
    }

    @Override
    public void onObjectResult(JSONObject json) {
        // On a null result, the refresh indicator and the progress wheel are stopped before
        // falling back to the cache. If the cache is also empty, the screen keeps whatever it
        // showed before.
        if (json != null) {
            showInfo(json);
        } else {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            ProgressHelper.dismiss();
            fetchInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The title is set again on every resume. The cast requires the host activity to be a
        // MainActivity.
        activity.getSupportActionBar().setTitle(title);
        // Every resume starts a new download without forcing a reload. The result arrives in
        // onObjectResult.
        loadData(false);
    }

}
