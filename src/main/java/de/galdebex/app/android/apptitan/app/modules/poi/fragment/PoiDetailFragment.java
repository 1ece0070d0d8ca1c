/*
 * Shows the full details of one point-of-interest item and lets the user act on them. onCreate
 * rebuilds the item from the JSON text that newInstance stored in the arguments. onCreateView then
 * inflates the layout, binds the views with bindViews and fills them with populateViews, in that
 * order, since filling needs the bound fields. Sections with no data are hidden, and every
 * tappable view routes to the shared onClick, which dials, mails, opens a website, or asks before
 * starting a map app. onResume puts the stored title on the action bar.
 */
package de.galdebex.app.android.apptitan.app.modules.poi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.scandata.ScanData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so each view given setOnClickListener(this) below needs
 * a matching id case in onClick or its taps do nothing.
 */
public class PoiDetailFragment extends Fragment implements View.OnClickListener
{

    /**
     * Filled from the child fragment manager rather than the view tree; its view can be absent,
     * which is why the map code checks getView() before changing visibility.
     */
    private SupportMapFragment mapFragment;
    private TitanImageView headerImage;
    private ApptitanTextView companyTitleView, telephoneView, mobileView, telefaxView, mailView,
            websiteView, addressView;
    private WebView descriptionWebView;
    private FloatingActionButton navigationButton;
    private LinearLayout generalContainer, contactContainer, telephoneContainer, mobileContainer, telefaxContainer,
            mailContainer, websiteContainer, weblinkContainer, weblink1Container, weblink2Container, weblink3Container;
    private RelativeLayout addressContainer;
    private ApptitanButtonFlat weblink1Button, weblink2Button, weblink3Button;
    /**
     * Set in onCreateView and passed as the context to every ExternalServices call in onClick.
     */
    private MainActivity activity;
    /**
     * Built in onCreate and read by populateViews and, at tap time, by onClick, so the click
     * actions always use this same parsed item.
     */
    private ScanData poiItem;
    private TitanApp app;
    private ExternalServices linkLauncher;
    /**
     * Read from the arguments in onCreate and applied in onResume.
     */
    private String fragTitle;

    /**
     * The item is stored as its JSON text because a Bundle cannot hold a ScanData. poiItem must
     * not be null here, since getJson() is called on it.
     */
    public static PoiDetailFragment newInstance(String fragTitle, ScanData poiItem)
    {
        PoiDetailFragment poiDetail = new PoiDetailFragment();
        Bundle bundle = new Bundle();
        // These two keys must match the ones read back in onCreate.
        bundle.putString("fragTitle", fragTitle);
        bundle.putString("poiListItem", poiItem.getJson().toString());
        poiDetail.setArguments(bundle);
        return poiDetail;
    }

    /**
     * Assigns every view field from the inflated layout; each id must exist in
     * fragment_module_poi_detail or the field stays null and populateViews fails when it uses it.
     */
    private void bindViews(ScrollView view)
    {
        generalContainer = view.findViewById(R.id.poi_detail_general_container);
        addressContainer = view.findViewById(R.id.poi_detail_address_container);
        contactContainer = view.findViewById(R.id.poi_detail_contact_container);
        weblinkContainer = view.findViewById(R.id.poi_detail_weblink_container);

        headerImage = view.findViewById(R.id.poi_detail_header_image);
        companyTitleView = view.findViewById(R.id.poi_detail_company_title);
        descriptionWebView = view.findViewById(R.id.poi_detail_company_description_webview);

        // The map is a nested fragment, so it is looked up through the fragment manager
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        addressView = view.findViewById(R.id.poi_detail_address);
        navigationButton = view.findViewById(R.id.poi_detail_navigation_button);

        telephoneContainer = view.findViewById(R.id.poi_detail_telefone_container);
        telephoneView = view.findViewById(R.id.poi_detail_telephone);

        mobileContainer = view.findViewById(R.id.poi_detail_mobile_container);
        mobileView = view.findViewById(R.id.poi_detail_mobile);

        telefaxContainer = view.findViewById(R.id.poi_detail_telefax_container);
        telefaxView = view.findViewById(R.id.poi_detail_telefax);

        mailContainer = view.findViewById(R.id.poi_detail_mail_container);
        mailView = view.findViewById(R.id.poi_detail_mail);

        websiteContainer = view.findViewById(R.id.poi_detail_website_container);
        websiteView = view.findViewById(R.id.poi_detail_website);

        weblink1Container = view.findViewById(R.id.poi_detail_weblinks_link1_container);
        weblink2Container = view.findViewById(R.id.poi_detail_weblinks_link2_container);
        weblink3Container = view.findViewById(R.id.poi_detail_weblinks_link3_container);

        weblink1Button = view.findViewById(R.id.poi_detail_weblinks_link1);
        weblink2Button = view.findViewById(R.id.poi_detail_weblinks_link2);
        weblink3Button = view.findViewById(R.id.poi_detail_weblinks_link3);
    }

    /**
     * Writes the item's data into the bound views and hides what has no data: the map, the contact
     * block when no contact row was filled, and the weblink block when no link row was filled.
     */
    private void populateViews()
    {
        // One highlight colour is used for the navigation button and for the text of each tappable
        // contact row, marking them as links.
        int primaryColor = TitanApp.getInstance().getAppTheme().getHighlightColor();

        // Header image
        String listImageUrl = poiItem.getFileSrc();
        // The header image is requested only for a URL the app accepts; otherwise the image view
        // is left as the layout made it.
        if (app.isValidString(listImageUrl))
        {
            String url = ImageSizes.resolveImageUrl(listImageUrl, ImageScaleMode.SCALE_TO_WIDTH);
            headerImage.setUrl(url).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
        }

        companyTitleView.setText(poiItem.getTitle());
        String description = poiItem.getDescription();
        // Null, an empty string and the literal text "null" all count as no description, so the
        // web view stays empty in those cases.
        if (description != null && !description.equals("") && !description.equals("null"))
        {
            // The description is wrapped in a bare html/body shell and loaded with a null base
            // URL, so it is treated as HTML markup.
            String descriptionHtmlData = "<html>" + "<body>" + description + "</body></html>";
            descriptionWebView.loadDataWithBaseURL(null, descriptionHtmlData, "text/html", null, null);
            // A transparent background lets the surrounding layout show behind the description
            // text.
            descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (!poiItem.isHideMap())
        {
            // Boxed Doubles are unboxed when compared with -1 inside the callback below.
            final Double latitude = poiItem.getLat();
            final Double longitude = poiItem.getLng();
            // The callback can run after this method has returned, which is why it looks up the
            // map's view again instead of holding it.
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // A value of -1 in either coordinate means the item has no position, so the
                    // map is hidden instead of placing a marker at -1, if its view is still there.
                    if (latitude == -1 || longitude == -1)
                    {
                        if (mapFragment.getView() != null)
                            mapFragment.getView().setVisibility(View.GONE);
                    }
                    else
                    {
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                        // The camera centres on the marker at zoom level 13.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
                        if (mapFragment.getView() == null)
                            return;
                        mapFragment.getView().setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else
            mapFragment.getView().setVisibility(View.GONE);

        navigationButton.setColorNormal(primaryColor);
        navigationButton.setOnClickListener(this);

        // Example: street "Main 1", zipcode "12345", city "Town", country null gives "Main
        // 1\r\n12345 Town\r\n"; trim() then drops the trailing line break before display.
        String address = "";
        String street = poiItem.getStreet();
        String zipcode = poiItem.getZipCode();
        String city = poiItem.getCity();
        String country = poiItem.getCountry();
        if (street != null)
            address += street + "\r\n";
        // Zip and city share one line only when both exist; if one is missing, the other gets a
        // line of its own.
        if (zipcode != null && city != null)
            address += zipcode + " " + city + "\r\n";
        else if (zipcode != null)
            address += zipcode + "\r\n";
        else if (city != null)
            address += city + "\r\n";

        if (country != null)
            address += country;

        // With no address parts at all, addressView keeps whatever text the layout gives it.
        if (!address.equals(""))
            addressView.setText(address.trim());

        String telephone = poiItem.getTelephone();
        String mobile = poiItem.getMobile();
        String telefax = poiItem.getTelefax();
        String email = poiItem.getEmail();
        String website = poiItem.getLink();

        // Becomes true as soon as any contact row is shown; if it stays false, the whole contact
        // block is hidden.
        boolean contactSet = false;
        if (telephone != null)
        {
            telephoneView.setText(telephone);
            telephoneView.setOnClickListener(this);
            telephoneView.setTextColor(primaryColor);
            telephoneContainer.setVisibility(View.VISIBLE);
            contactSet = true;
        }

        if (mobile != null)
        {
            mobileView.setText(mobile);
            mobileView.setOnClickListener(this);
            mobileView.setTextColor(primaryColor);
            mobileContainer.setVisibility(View.VISIBLE);
            contactSet = true;
        }
        // The fax row is only displayed: it gets no click listener and no highlight colour, and
        // onClick has no case for it.
        if (telefax != null)
        {
            telefaxView.setText(telefax);
            telefaxContainer.setVisibility(View.VISIBLE);
            contactSet = true;
        }
        if (email != null)
        {
            mailView.setText(email);
            mailView.setOnClickListener(this);
            mailView.setTextColor(primaryColor);
            mailContainer.setVisibility(View.VISIBLE);
            contactSet = true;
        }
        if (website != null)
        {
            websiteView.setText(website);
            websiteView.setOnClickListener(this);
            websiteView.setTextColor(primaryColor);
            websiteContainer.setVisibility(View.VISIBLE);
            contactSet = true;
        }
        if (!contactSet)
            contactContainer.setVisibility(View.GONE);

        // Same pattern as contactSet, for the three weblink rows.
        boolean weblinksSet = false;
        String link1 = poiItem.getLinkFirstDescription();
        String link2 = poiItem.getLinkSecondDescription();
        String link3 = poiItem.getLinkThirdDescription();

        // The first link is shown for any non-null value, while the second and third also skip
        // empty and literal "null" values.
        if (link1 != null)
        {
            String link1Title = poiItem.getLinkFirstTitle();
            // The button shows the link title when there is one, and the link text itself
            // otherwise.
            String button1Title = link1Title != null ? link1Title : link1;
            weblink1Button.setText(button1Title);
            // The listener is set on the container, not the button, so onClick matches on the
            // container ids.
            weblink1Container.setOnClickListener(this);
            weblink1Container.setVisibility(View.VISIBLE);
            weblinksSet = true;
        }

        if (link2 != null && !link2.equals("") && !link2.equals("null"))
        {
            String link2Title = poiItem.getLinkSecondTitle();
            String button2Title = link2Title != null ? link2Title : link2;
            weblink2Button.setText(button2Title);
            weblink2Container.setOnClickListener(this);
            weblink2Container.setVisibility(View.VISIBLE);
            weblinksSet = true;
        }

        if (link3 != null && !link3.equals("") && !link3.equals("null"))
        {
            String link3Title = poiItem.getLinkThirdTitle();
            String button3Title = link3Title != null ? link3Title : link3;
            weblink3Button.setText(button3Title);
            weblink3Container.setOnClickListener(this);
            weblink3Container.setVisibility(View.VISIBLE);
            weblinksSet = true;
        }

        if (!weblinksSet)
            weblinkContainer.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout root is cast to ScrollView because bindViews takes one; a layout with a
        // different root would throw ClassCastException here.
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_module_poi_detail, container, false);
        app = TitanApp.getInstance();
        // The host is assumed to be a MainActivity; any other host fails this cast.
        activity = (MainActivity) getActivity();
        linkLauncher = new ExternalServices();

        // Views must be bound before populateViews writes to them, and poiItem must already have
        // been set by onCreate.
        bindViews(view);
        populateViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments, poiItem and fragTitle stay null.
        if (getArguments() != null)
        {
            String poiItemString = getArguments().getString("poiListItem");
            try
            {
                // The JSON text written by newInstance is parsed back into a ScanData; on a
                // JSONException only the stack trace is printed and poiItem is left unset.
                this.poiItem = new ScanData(new JSONObject(poiItemString), -1);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The title is kept so it can be put on the title bar when onResume() runs.
            fragTitle = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onClick(View view)
    {
        // One handler serves the navigation button, the tappable contact rows and the weblink
        // containers, chosen by view id.
        switch (view.getId())
        {
            case R.id.poi_detail_navigation_button:
                // Map navigation needs confirmation; setCancelable(false) means the dialog closes
                // only through its two buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.poimodule_map_intent_alert_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.poimodule_map_intent_alert_yes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Double latitude = poiItem.getLat();
                                        Double longitude = poiItem.getLng();
                                        String title = poiItem.getTitle();
                                        // Example: lat 52.5, lng 13.4, title "Cafe" gives
                                        // "geo:52.5,13.4?q=52.5%2C13.4(Cafe)&z=16"; Uri.encode
                                        // escapes the comma but leaves the parentheses, and z=16
                                        // asks for zoom level 16.
                                        String uri = "geo:" + latitude + "," + longitude;
                                        uri += "?q=" + Uri.encode(latitude + "," + longitude + "(" + title + ")") + "&z=16";
                                        Uri geoLoc = Uri.parse(uri);

                                        // ACTION_VIEW with a geo URI lets the system pick an app
                                        // that can show the location.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, geoLoc);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.poimodule_map_intent_alert_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Cancelling closes the dialog without starting anything.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.poi_detail_mobile:
                // Taps always re-read the number from poiItem rather than the displayed text.
                linkLauncher.dialNumber(activity, poiItem.getMobile());
                break;
            case R.id.poi_detail_telephone:
                linkLauncher.dialNumber(activity, poiItem.getTelephone());
                break;
            case R.id.poi_detail_mail:
                linkLauncher.sendEmail(activity, "", poiItem.getEmail(), null, null);
                break;
            case R.id.poi_detail_website:
                linkLauncher.openWebsite(activity, poiItem.getLink());
                break;
            case R.id.poi_detail_weblinks_link1_container:
                // The link "description" field holds the address that is opened, while the button
                // shows the title chosen in populateViews.
                linkLauncher.openWebsite(activity, poiItem.getLinkFirstDescription());
                break;
            case R.id.poi_detail_weblinks_link2_container:
                linkLauncher.openWebsite(activity, poiItem.getLinkSecondDescription());
                break;
            case R.id.poi_detail_weblinks_link3_container:
                linkLauncher.openWebsite(activity, poiItem.getLinkThirdDescription());
                break;
        }
    }

    @Override
    public void onResume()
    {
        // This runs on every resume, so the title is set again whenever the fragment returns to
        // the front.
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);
    }
}
