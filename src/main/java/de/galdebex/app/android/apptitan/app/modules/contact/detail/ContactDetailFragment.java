/*
 * Shows the details of one contact, with tap actions to call, mail, open the website or add the
 * person to the device contacts. newInstance packs a title and the contact's JSON into the
 * fragment arguments. onCreate rebuilds the ContactItem from them, and onCreateView then binds the
 * layout's views and fills them. populateViews also stores the display name, company, address,
 * phone, mobile, email and website in fields. addToContacts, showPhoneDialog and the click
 * listeners read those fields later, so they rely on populateViews having run first. onResume puts
 * the stored title into the action bar.
 */
package de.galdebex.app.android.apptitan.app.modules.contact.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.contact.model.ContactItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the four tappable detail rows can share one handler, which
 * tells them apart by view id.
 */
public class ContactDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the "fragTitle" argument in onCreate and applied to the action bar in onResume. It
     * stays null when the fragment has no arguments.
     */
    private String title;

    private TitanApp app;
    private ContactItem contact;
    private MainActivity mainActivity;

    /**
     * Created in onCreateView and used by every dial, mail, web and add-contact action to hand off
     * to other apps.
     */
    private ExternalServices intentHelper;

    private TitanImageView photoView;
    private ApptitanTextView fullNameView;
    private ApptitanTextView companyView;
    private ApptitanTextView addressView;
    private ApptitanTextView descriptionView;
    private LinearLayout telephoneContainer;
    private ApptitanTextView telephoneView;
    private LinearLayout mobileContainer;
    private ApptitanTextView mobileView;
    private LinearLayout faxContainer;
    private ApptitanTextView faxView;
    private LinearLayout mailContainer;
    private ApptitanTextView mailView;
    private LinearLayout websiteContainer;
    private ApptitanTextView websiteView;

    private LinearLayout iconBar;
    private LinearLayout dataContainer;
    private LinearLayout callActionContainer;
    private LinearLayout mailActionContainer;
    private LinearLayout webActionContainer;
    private LinearLayout separatorIconContainer;
    private LinearLayout separatorDataContainer;

    private ApptitanButtonFlat addToContactsButton;

    /**
     * These stay null until populateViews assigns them. addToContacts calls equals on the first
     * three, so it depends on populateViews having run.
     */
    private String displayName;
    private String company;
    private String postalAddress;
    private String phone;
    private String mobilePhone;
    private String email;
    private String website;

    /**
     * contactListItem must be non-null, because its getJson() is called here.
     */
    public static ContactDetailFragment newInstance(String title, ContactItem contactListItem) {
        ContactDetailFragment f = new ContactDetailFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        // The contact travels as its JSON string under "contactListItem" and is rebuilt from that
        // same key in onCreate, so the key names here and there must match.
        args.putString("contactListItem", contactListItem.getJson().toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the fragment machinery adds the returned
        // view to the container itself. The cast requires the layout's root to be a ScrollView.
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_module_contact_detail, container, false);

        // app and mainActivity must be set before populateViews: it reads the theme from app, and
        // its listeners pass mainActivity to the intent helper. The cast requires the hosting
        // activity to be a MainActivity.
        app = TitanApp.getInstance();
        mainActivity = (MainActivity) getActivity();

        intentHelper = new ExternalServices();

        // bindViews has to run first, because populateViews writes into every field it assigns.
        bindViews(rootView);
        populateViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so contact and title are already set by the time
        // populateViews reads them.
        super.onCreate(savedInstanceState);

        if (getArguments()!=null) {
            String jsonString = getArguments().getString("contactListItem");
            try {
                // A JSONException is only printed, which leaves contact null.
                contact = new ContactItem(new JSONObject(jsonString), -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            title = getArguments().getString("fragTitle");
        }
    }

    /**
     * Looks up each view by id in the inflated tree, using the generic findViewById so no casts
     * are needed. An id missing from the layout leaves its field null.
     */
    private void bindViews(ScrollView rootView) {
        photoView = rootView.findViewById(R.id.contact_detail_person_image_view);
        fullNameView = rootView.findViewById(R.id.contact_fullname);
        companyView = rootView.findViewById(R.id.contact_company_info);
        addressView = rootView.findViewById(R.id.contact_address);
        descriptionView = rootView.findViewById(R.id.contact_description);
        telephoneContainer = rootView.findViewById(R.id.contact_detail_telefone_container);
        telephoneView = rootView.findViewById(R.id.contact_detail_telephone);
        mobileContainer = rootView.findViewById(R.id.contact_detail_mobile_container);
        mobileView = rootView.findViewById(R.id.contact_detail_mobile);
        faxContainer = rootView.findViewById(R.id.contact_detail_telefax_container);
        faxView = rootView.findViewById(R.id.contact_detail_telefax);
        mailContainer = rootView.findViewById(R.id.contact_detail_mail_container);
        mailView = rootView.findViewById(R.id.contact_detail_mail);
        websiteContainer = rootView.findViewById(R.id.contact_detail_website_container);
        websiteView = rootView.findViewById(R.id.contact_detail_website);

        iconBar = rootView.findViewById(R.id.iconbar);
        dataContainer = rootView.findViewById(R.id.data_container);
        callActionContainer = rootView.findViewById(R.id.action_call_container);
        mailActionContainer = rootView.findViewById(R.id.action_mail_container);
        webActionContainer = rootView.findViewById(R.id.action_web_container);
        separatorIconContainer = rootView.findViewById(R.id.seperator_icon_container);
        separatorDataContainer = rootView.findViewById(R.id.seperator_data_container);

        addToContactsButton = rootView.findViewById(R.id.contacts_add_to_contacts_button);
    }

    private void populateViews() {
        // The theme's highlight colour marks the rows that can be tapped (telephone, mobile, mail,
        // website).
        int appColor = app.getAppTheme().getHighlightColor();

        String personUrl = contact.getImageSource();

        TitanImageView photo;

        // Both branches return the view used for chaining, so the circle crop and load below
        // apply to the URL photo and to the default avatar alike. Visibility is forced only when a
        // URL is used.
        if (app.isValidString(personUrl)) {
            photoView.setVisibility(View.VISIBLE);
            // Asks ImageSizes for the thumbnail-scaled form of the image URL before it is loaded.
            String resolvedUrl = ImageSizes.resolveImageUrl(personUrl, ImageScaleMode.THUMBNAIL);
            photo = photoView.setUrl(resolvedUrl);
        } else {
            photo = photoView.setResourceId(R.drawable.avatar_default);
        }

        photo.setCircle().load();

        // Parts are appended, each followed by a space, with the last name last. For example, "Dr."
        // + "Ann" + "Lee" gives "Dr. Ann Lee", and "Ann" with no last name gives "Ann " with the
        // trailing space kept. The result is "" only when all three getters return null.
        displayName = "";

        if (contact.getTitle() != null) {
            displayName = displayName + contact.getTitle() + " ";
        }
        if (contact.getFirstName() != null) {
            displayName = displayName + contact.getFirstName() + " ";
        }
        if (contact.getLastName() != null) {
            displayName = displayName + contact.getLastName();
        }

        if (!app.isValidString(displayName)) {
            fullNameView.setVisibility(View.GONE);
        } else {
            fullNameView.setString(displayName);
        }

        // The company line and department are joined by CRLF. For example, "Acme" and "Sales" give
        // "Acme\r\nSales", while "Acme" alone gives "Acme\r\n". The view shows the trimmed text,
        // but addToContacts receives the untrimmed field.
        company = "";

        if (contact.getCompany() != null) {
            company = company + contact.getCompany()+"\r\n";
        }
        if (contact.getDepartment() != null) {
            company = company + contact.getDepartment();
        }

        if (!app.isValidString(company)) {
            companyView.setVisibility(View.GONE);
        } else {
            companyView.setText(company.trim());
        }

        // Zip code and city share one line when both are present, otherwise whichever one exists
        // gets its own line. For example, street "Main St 1", zip "12345", city "Town" and no
        // country give "Main St 1\r\n12345 Town\r\n". The trailing CRLF is kept in the field and
        // in the view.
        postalAddress = "";

        if (contact.getStreet() != null) {
            postalAddress = postalAddress + contact.getStreet() + "\r\n";
        }
        if (contact.getZipCode() != null && contact.getCity() != null) {
            postalAddress = postalAddress + contact.getZipCode() + " " + contact.getCity() + "\r\n";
        } else if (contact.getZipCode() != null) {
            postalAddress = postalAddress + contact.getZipCode() + "\r\n";
        } else if (contact.getCity() != null) {
            postalAddress = postalAddress + contact.getCity() + "\r\n";
        }
        if (contact.getCountry() != null) {
            postalAddress = postalAddress + contact.getCountry();
        }

        if (!app.isValidString(postalAddress)) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setText(postalAddress);
        }

        // The description is trimmed for display and is not stored in a field, because nothing
        // else reads it.
        if (contact.getDescription() != null) {
            String contactDescr = contact.getDescription();
            descriptionView.setText(contactDescr.trim());
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Phone, mobile, email and website go into fields because the action listeners and
        // addToContacts read them later. fax stays local because it is only displayed.
        phone = contact.getTelephone();
        mobilePhone = contact.getMobile();
        String fax = contact.getFax();
        email = contact.getMail();
        website = contact.getUrl();

        // A row becomes visible only when its value is non-null. Tapping it reaches onClick(View)
        // through the registered listener.
        if (phone != null) {
            telephoneView.setText(phone);
            telephoneView.setOnClickListener(this);
            telephoneView.setTextColor(appColor);
            telephoneContainer.setVisibility(View.VISIBLE);
        }

        if (mobilePhone != null) {
            mobileView.setText(mobilePhone);
            mobileView.setOnClickListener(this);
            mobileView.setTextColor(appColor);
            mobileContainer.setVisibility(View.VISIBLE);
        }

        // The fax row gets no click listener and no highlight colour, because no action is tied to
        // it.
        if (fax != null) {
            faxView.setText(fax);
            faxContainer.setVisibility(View.VISIBLE);
        }

        if (email != null) {
            mailView.setText(email);
            mailView.setOnClickListener(this);
            mailView.setTextColor(appColor);
            mailContainer.setVisibility(View.VISIBLE);
        }

        if (website != null) {
            websiteView.setText(website);
            websiteView.setOnClickListener(this);
            websiteView.setTextColor(appColor);
            websiteContainer.setVisibility(View.VISIBLE);
        }

        // This is the same highlight colour as appColor, read again here for the separators.
        int appActionColor = app.getAppTheme().getHighlightColor();

        separatorIconContainer.setBackgroundColor(appActionColor);
        separatorDataContainer.setBackgroundColor(appActionColor);

        // The icon bar is hidden as a whole when none of the four actionable values exists.
        // Otherwise each action is hidden on its own when its value is missing.
        if (phone != null || mobilePhone != null || email != null || website != null) {

            // For example, a telephone number with no mobile installs a listener that dials the
            // telephone directly, while setting both shows the choice dialog.
            if (phone != null || mobilePhone != null) {
                callActionContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // With two numbers the user picks one from a dialog
                        if (phone != null && mobilePhone != null) {
                            showPhoneDialog();
                        } else {
                            if (phone != null) {
                                intentHelper.dialNumber(mainActivity, phone);
                            } else {
                                intentHelper.dialNumber(mainActivity, mobilePhone);
                            }
                        }
                    }
                });
            } else {
                callActionContainer.setVisibility(View.GONE);
            }

            if (email != null) {
                mailActionContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // contact.getMail() is the value that was copied into email above, so
                        // this matches the email check.
                        intentHelper.sendEmail(mainActivity, "", contact.getMail(), null, null);
                    }
                });
            } else {
                mailActionContainer.setVisibility(View.GONE);
            }

            if (website != null) {
                webActionContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        intentHelper.openWebsite(mainActivity, contact.getUrl());
                    }
                });
            } else {
                webActionContainer.setVisibility(View.GONE);
            }
        } else {
            iconBar.setVisibility(View.GONE);
        }

        // The add-to-contacts button is wired up unconditionally, even when the contact has no
        // data. In that case it passes an empty map.
        addToContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addToContacts();
            }
        });
    }

    /**
     * Builds the key/value map handed to ExternalServices.addContact. Empty strings from
     * populateViews and null values are left out, so each key appears only for data that exists.
     * The website is passed under the "notes" key.
     */
    public void addToContacts() {
        Map<String, String> args = new HashMap<String, String>();
        if (!displayName.equals("")) {
            args.put("name", displayName);
        }
        if (!company.equals("")) {
            args.put("company", company);
        }
        if (!postalAddress.equals("")) {
            args.put("postal", postalAddress);
        }
        if (phone != null) {
            args.put("phone", phone);
        }
        if (mobilePhone != null) {
            args.put("secondary_phone", mobilePhone);
        }
        if (email != null) {
            args.put("email", email);
        }
        if (website != null) {
            args.put("notes", website);
        }
        intentHelper.addContact(mainActivity, args);
    }

    public void showPhoneDialog() {
        // Each entry is the localized label, a space, then the number. For example, with both
        // numbers set this gives two entries in the order telephone, mobile.
        List phoneTypes = new ArrayList();
        if (phone != null) {
            phoneTypes.add(getString(R.string.contact_telephone_title) + " " + phone);
        }
        if (mobilePhone != null) {
            phoneTypes.add(getString(R.string.contact_mobile_title) + " " + mobilePhone);
        }

        // Index 0 is the telephone and index 1 the mobile only when both numbers are set, which
        // the call action, its single caller, ensures. With only one number present, that number
        // would sit at index 0 while case 0 still dials phone.
        final CharSequence items[] = (CharSequence[]) phoneTypes.toArray(new CharSequence[phoneTypes.size()]);

        // The dialog is built on getActivity(), so it needs the fragment to be attached when the
        // call action fires.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the index of the tapped entry in items. Any index other than 0 or 1 does
                // nothing.
                switch (item) {
                    case 0:
                        intentHelper.dialNumber(mainActivity, phone);
                        break;

                    case 1:
                        intentHelper.dialNumber(mainActivity, mobilePhone);
                        break;
                }
            }
        });

        // The negative button only dismisses the dialog without dialling.
        builder.setNegativeButton(R.string.contact_phone_dialig_abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Reads each value from contact again rather than from the fields. These are the same values
     * populateViews copied, so they are non-null for any row that was given this listener.
     */
    @Override
    public void onClick(View view) {
        // Only the four views registered with this listener in populateViews reach here.
        // Other ids fall through without effect.
        switch (view.getId()) {
            case R.id.contact_detail_telephone:
                intentHelper.dialNumber(mainActivity, contact.getTelephone());
                break;
            case R.id.contact_detail_mobile:
                intentHelper.dialNumber(mainActivity, contact.getMobile());
                break;
            case R.id.contact_detail_mail:
                intentHelper.sendEmail(mainActivity, "", contact.getMail(), null, null);
                break;
            case R.id.contact_detail_website:
                intentHelper.openWebsite(mainActivity, contact.getUrl());
                break;
        }
    }

    /**
     * Sets the title each time the fragment resumes, so it is shown again, for example, when the
     * fragment comes back from the back stack. This requires a MainActivity host with a support
     * action bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
