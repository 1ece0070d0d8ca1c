package de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanresult;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;

// Fragment shows the result of a single recently taken qrcode scan
public class ScanResultFragment extends Fragment
{

// views
private LinearLayout rootView;

private ApptitanTextView resultText;
private ApptitanButtonFlat actionButton;

// business logic
private String scanResult;
private String title;
private ResultType resultType = ResultType.TEXT; // result is text by default
private ExternalServices actionHandler = new ExternalServices();
private String actionValue;
private String displayText;

// Create new instance with the given title and scan result
public static ScanResultFragment newInstance(String fragTitle, String scanResult)
{
	ScanResultFragment fragment = new ScanResultFragment();
	Bundle args = new Bundle();
	args.putString("fragTitle", fragTitle);
	args.putString("scanresult", scanResult);
	fragment.setArguments(args);
	return fragment;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	if (getArguments() != null)
	{
		scanResult = getArguments().getString("scanresult");
		title = getArguments().getString("fragTitle");
	}
	setRetainInstance(true);
}

private void determineResultType()
{
	// Clean up scanresult text
	displayText = scanResult.replaceAll("\\n", "");

	// determine which type of result was scanned
	// this is used to give the user a guideline on what he can do with the result
	int buttonString;
	// First match wins; contains() is case-sensitive and matches anywhere, so text holding
	// "mailto:" or "tel:" is taken as email or phone.
	if (Patterns.WEB_URL.matcher(displayText).matches())
	{
		resultType = ResultType.WEB;
		buttonString = R.string.qrcode_module_scan_result_button_title_web;
	}
	else if (Patterns.EMAIL_ADDRESS.matcher(displayText).matches() || displayText.contains("mailto:"))
	{
		resultType = ResultType.EMAIL;
		buttonString = R.string.qrcode_module_scan_result_button_title_mail;
	}
	else if (Patterns.PHONE.matcher(displayText).matches() || displayText.contains("tel:"))
	{
		resultType = ResultType.PHONE;
		buttonString = R.string.qrcode_module_scan_result_button_title_phone;
	}
	else if (displayText.contains("BEGIN:VCARD") && displayText.contains("END:VCARD"))
	{
		resultType = ResultType.VCARD;
		buttonString = R.string.qrcode_module_scan_result_button_title_vcard;
	}
	else
	{
		resultType = ResultType.TEXT;
		buttonString = R.string.qrcode_module_scan_result_button_title_text;
	}
	String buttonTitle = getString(buttonString);
	actionButton.setUpperCaseText(buttonTitle);

	// clean up the scan value for its intent to fire up correctly
	actionValue = scanResult;
	switch (resultType)
	{
	case EMAIL:
		// replace removes every occurrence, not only a leading one.
		actionValue = actionValue.replace("mailto:", "");
		break;

	case PHONE:
		actionValue = actionValue.replace("tel:", "");
		break;

	case VCARD:
		actionValue = actionValue.replace("BEGIN:VCARD", "");
		actionValue = actionValue.replace("END:VCARD", "");
		// Semicolons become line breaks, e.g. "N:Doe;John" becomes "N:Doe" and "John" on separate
		// lines.
		actionValue = actionValue.replaceAll(";", "\n");
		break;

	case TEXT: // nothing to do for raw text
	case WEB: // nothing to do for raw urls
		break;

	default:
		break;
	}

	// Shows the cleaned action value, not displayText.
	resultText.setString(actionValue);
}

private void setupActionButton()
{
	// set listener and intent depending on result type
	actionButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// A new handler for each click; the field starts with one, so the permission callback
			// below has one also in a fragment the system recreated.
			actionHandler = new ExternalServices();

			switch (resultType)
			{
			case WEB:
				actionHandler.openWebsite((MainActivity) getActivity(), actionValue);
				break;

			case TEXT:
				actionHandler.shareContent((MainActivity) getActivity(), null, null, actionValue);
				break;

			case EMAIL:
				actionHandler.sendEmail((MainActivity) getActivity(), "", actionValue, "", null);
				break;

			case VCARD:
				// The vCard is shared from the raw scan, not the cleaned text shown on screen.
				actionHandler.shareVCard((MainActivity) getActivity(), scanResult);
				break;

			case PHONE:
				actionHandler.dialNumber((MainActivity) getActivity(), actionValue);
				break;

			default:
				break;
			}

		}
	});
}

private void bindViews()
{
	resultText = rootView.findViewById(R.id.qrcode_scanner_result);
	actionButton = rootView.findViewById(R.id.qrcode_scanner_result_button);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_qrcodescanner_result, container, false);
	bindViews();

	// Must follow bindViews because it writes to resultText and actionButton.
	determineResultType();
	setupActionButton();

	return rootView;
}

@Override
public void onResume()
{
	super.onResume();
	((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
}

// what kind of scan result was found
// the result is interpreted and the action on the result is determinated
private enum ResultType
{
	WEB,
	TEXT,
	EMAIL,
	VCARD,
	PHONE;
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	// Request code 7 retries the vCard share once permission is granted.
	if (requestCode == 7)
	{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			actionHandler.shareVCard((MainActivity) getActivity(), scanResult);
		}
		else
		{
			Toast.makeText(
					TitanApp.getInstance().getMainActivity(),
					TitanApp.getInstance().getString(R.string.apptitan_no_permission),
					Toast.LENGTH_SHORT).show();
		}
	}
}

}
