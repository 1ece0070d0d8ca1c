/*
 * Shows one event in detail: image, start and end lines, title, description, a multi-line location
 * and a link button. newInstance packs the event into fragment arguments, and onCreate rebuilds an
 * EventData from them. onCreateView then binds the views and fills them from that event, and
 * onResume puts the passed title in the action bar. The view code reads the event built in
 * onCreate, so the arguments must carry the keys that newInstance writes.
 */
package de.galdebex.app.android.apptitan.app.modules.event.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.event.EventData;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailFragment extends Fragment {
    private TitanApp app;
    private ApptitanTextView titleView;
    private TitanImageView imageView;
    private ApptitanTextView dateStartView;
    private ApptitanTextView dateEndView;
    private ApptitanTextView locationView;
    private ApptitanTextView descriptionView;
    private ApptitanButtonFlat linkButton;
    /**
     * Rebuilt in onCreate from the arguments. It stays null if the stored JSON string cannot be
     * parsed.
     */
    private EventData event;
    /**
     * Title handed over by the list row. onResume shows it in the action bar.
     */
    private String fragTitle;

    /**
     * The event travels as a JSON string, with start and end dates stored separately because
     * onCreate sets them on the rebuilt EventData from these arguments. event.getJson() must be
     * non-null.
     */
    public static EventDetailFragment newInstance(String title, EventData event) {
        EventDetailFragment fragment = new EventDetailFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        args.putString("eventlistitem", event.getJson().toString());
        args.putSerializable("eventlistitemstartdate", event.getStartDate());
        args.putSerializable("eventlistitemenddate", event.getEndDate());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * binds all needed views
     * @param view root view containing the child views
     */
    private void bindViews(ScrollView view) {
        imageView = view.findViewById(R.id.event_detail_image_view);
        descriptionView = view.findViewById(R.id.event_detail_description);
        titleView = view.findViewById(R.id.event_detail_title);
        dateStartView = view.findViewById(R.id.event_detail_date_start);
        dateEndView = view.findViewById(R.id.event_detail_date_end);
        locationView = view.findViewById(R.id.event_detail_location);
        linkButton = view.findViewById(R.id.event_detail_link_button);
    }

    /**
     * populates the UI elements with correct values / resources
     */
    private void populateViews() {
        // image handling
        String imgUrl = event.getFileId();

        // The image is shown only when app.isValidString accepts the file id.
        if (app.isValidString(imgUrl)) {
            imageView.setVisibility(View.VISIBLE);
            ImageScaleMode size = ImageScaleMode.SCALE_TO_WIDTH;
            imgUrl = ImageSizes.resolveImageUrl(imgUrl, size);
            imageView.setUrl(imgUrl).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Localized label prefixes for the start line and the end line.
        String startFrom = app.getResources().getString(R.string.event_detail_date_from);
        String endTo = app.getResources().getString(R.string.event_detail_date_to);

        // When both dates exist, both lines get their label and the end line is shown. A full-day
        // event replaces the clock times with app.formatDate output for the two dates.
        if (event.getStartDate() != null && event.getEndDate() != null) {
            String startTime = event.formatStartTime();
            String endTime = event.formatEndTime();

            // isFullTime true = fullday
            if (event.isFullTime()) {
                startTime = app.formatDate(event.getStartDate(), true);
                endTime = app.formatDate(event.getEndDate(), true);
            }

            dateStartView.setText(startFrom + " " + startTime);
            dateEndView.setText(endTo + " " + endTime);

            dateEndView.setVisibility(View.VISIBLE);
        } else {
            // If a date is missing, the start line gets no label. A full-day event puts the
            // full-day hint into the end line; otherwise the end view keeps the visibility set in
            // its layout.
            String startTime = event.formatStartTime();
            // isFullTime true = fullday
            if (event.isFullTime()) {
                startTime = app.formatDate(event.getStartDate(), true);

                // show full day hint
                dateEndView.setText(getString(R.string.event_detail_full_day));
                dateEndView.setVisibility(View.VISIBLE);
            }
            dateStartView.setText(startTime);
        }

        // header title
        if (event.getTitle() != null) {
            // The title uses the theme font colour, the same colour the list uses for its section
            // headers.
            int titleColor = app.getAppTheme().getFontColor();
            titleView.setTextColor(titleColor);
            titleView.setText(event.getTitle());
        }

        // text/description
        String description = event.getDescription();
        // A missing description removes the view, so the layout closes up around it.
        if (description != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // location area
        String location = "";
        // Built in this order: location, street, zip with city, country, each line ending in
        // CRLF. trim() drops the trailing break.
        if (event.getLocation() != null) location += event.getLocation() + "\r\n";
        if (event.getStreet() != null) location += event.getStreet() + "\r\n";
        if (event.getZipCode() != null || event.getCity() != null) {
            location += event.getZipCode() + " ";
            location += event.getCity();
            location += "\r\n";
        }
        if (event.getCountry() != null) location += event.getCountry() + "\r\n";

        // The location view is only ever made visible here and never hidden. If the check fails,
        // the visibility set in its layout applies.
        if (app.isValidString(location)) {
            location = location.trim();
            locationView.setText(location);
            locationView.setVisibility(View.VISIBLE);
        }

        // link area
        if (event.getLink() != null) {
            // The button shows the raw link text. A tap passes the same link, with the main
            // activity, to ExternalServices.openWebsite.
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(event.getLink());
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalServices service = new ExternalServices();
                    service.openWebsite(app.getMainActivity(), event.getLink());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_module_event_detail, container, false);
        // app must be set before populateViews, because populateViews reads it for the theme,
        // resources, formatting and validation.
        app = TitanApp.getInstance();

        bindViews(view);
        populateViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reads the keys written by newInstance; a fragment created without them has no event.
            String jsonString = getArguments().getString("eventlistitem");
            try {
                JSONObject json = new JSONObject(jsonString);
                event = new EventData(getActivity(), json, false, false);
                // The dates come from the separate serialized arguments, not from the JSON. This
                // matches the Date values the list row carried.
                event.setEndDate((Date) getArguments().getSerializable("eventlistitemenddate"));
                event.setStartDate((Date) getArguments().getSerializable("eventlistitemstartdate"));
            } catch (JSONException e) {
                // After a parse failure, event stays null but fragTitle is still read below.
                e.printStackTrace();
            }
            fragTitle = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be MainActivity, whose support action bar shows
        // the title.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(fragTitle);
    }
}
