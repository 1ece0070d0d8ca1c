/*
 * Shows the stored QR code scans in a list below a header holding an info text, an optional image,
 * a new-scan button and all/favorites switches, and starts the camera scanner once the camera
 * permission is granted. onCreate parses the item JSON from the arguments. onCreateView then
 * inflates the layout and header, binds the views, fills them from the JSON and the database, and
 * sets the listeners, in that order. Toggles and deletes write through the Sugar ORM and then call
 * loadScans, which re-queries the database and refills the adapter. A finished scan is saved and
 * shown in ScanResultFragment.
 */
package de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanresult;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;
import com.melnykov.fab.FloatingActionButton;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.database.QrCodeScan;
import de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanlist.ScanListAdapter;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanListView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment to show the list of recently taken qr code scans
// and a button to take a new scan
public class ScanListFragment extends Fragment implements JsonDownloader.ResultListener
{

// views
private LinearLayout rootView;
/**
 * Hidden together with buttonRow whenever the full scan list is empty.
 */
private LinearLayout buttonRow;
private LinearLayout headerSeparator;

/**
 * The header is added as a ListView header, so ListView positions are one higher than indexes into
 * scans.
 */
private ApptitanListView listView;
/**
 * Inflated separately from rootView; bindViews looks up most views inside it, so it must exist
 * first.
 */
private View headerView;
private TitanImageView headerImage;
private ImageView headerImageFallback;
private ApptitanTextView infoTextView;
private FloatingActionButton newScanButton;
private ApptitanButtonFlat allScansButton;
private ApptitanButtonFlat favoriteScansButton;

// business logic
private String fragTitle;
private TitanApp app;
private JSONObject itemJsonObject;
private String uuid;
private String parameter;
private ScanListAdapter adapter;
/**
 * Replaced by every loadScans call. Its indexes match adapter positions, and the empty-favorites
 * placeholder is never part of it.
 */
private List<QrCodeScan> scans;
private String scanValue;
/**
 * 0 selects all scans; any other value selects favorites, and loadScans then stores it as 1.
 */
private int activeScanList;

// Create new instance with the given title and json item
public static ScanListFragment newInstance(String fragTitle, JSONObject jsonObject)
{
	// The JSON travels as a string because a Bundle cannot hold a JSONObject; the list opens on
	// all scans.
	ScanListFragment fragment = new ScanListFragment();
	Bundle args = new Bundle();
	args.putString("fragTitle", fragTitle);
	args.putString("itemJsonObject", jsonObject.toString());
	args.putInt("activeScanList", 0);
	fragment.setArguments(args);
	return fragment;
}

/**
 * parseActivityResult returns null for request codes that do not belong to the scanner, so other
 * results are ignored.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent)
{
	// process the result from the scanning activity
	com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

	// if the scan was successfull, save it and show the result
	MainActivity activity = app.getMainActivity();
	activity.setPaused(false);
	if (scanResult != null)
	{
		// No contents means the user left the scanner without a result.
		if (scanResult.getContents() == null)
		{
			Toast.makeText(getActivity(), R.string.previewscanner_scan_aborted_manually, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// save the new scan to db
			QrCodeScan scan = new QrCodeScan();
			scan.setScanValue(scanResult.getContents());
			// Stored as epoch milliseconds, which the list sorts on and the adapter formats.
			scan.setScanDate(System.currentTimeMillis());
			scan.setIsFavorite(false);
			com.orm.SugarRecord.save(scan);

			// launch result view
			activity.showFragment(ScanResultFragment.newInstance("Scan Ergebnis", scanResult.getContents()), FragmentAction.REPLACE_WITH_BACKSTACK);
		}
	}
}

/**
 * listView comes from rootView, and every other view from headerView.
 */
private void bindViews()
{
	listView = rootView.findViewById(R.id.qrcodescanner_listview);
	headerImage = headerView.findViewById(R.id.qrcodescanner_apptitan_image);
	headerImageFallback = headerView.findViewById(R.id.qrcodescanner_apptitan_image_fallback);
	infoTextView = headerView.findViewById(R.id.qrcodescanner_info_textview);
	newScanButton = headerView.findViewById(R.id.qrcodescanner_new_scan_button);
	buttonRow = headerView.findViewById(R.id.qrcode_scan_buttonrow);
	allScansButton = headerView.findViewById(R.id.qrcodescanner_all_scans_button);
	favoriteScansButton = headerView.findViewById(R.id.qrcodescanner_favorite_scans_button);
	headerSeparator = headerView.findViewById(R.id.header_bottom_seperator);
}

/**
 * Runs once per onCreateView and ends by dismissing the progress dialog that onCreateView shows.
 */
private void populateViews()
{
	// set theme color on various parts of this fragment
	int themeColor = app.getAppTheme().getHighlightColor();
	newScanButton.setColorNormal(themeColor);
	headerSeparator.setBackgroundColor(themeColor);

	// create image from given json value
	headerImage.setVisibility(View.GONE);
	// Both start hidden. With meta.header_image.src the image is loaded. With meta present but no
	// src the fallback shows. With header_image missing neither is shown. Without meta the
	// fallback shows.
	headerImageFallback.setVisibility(View.GONE);
	JSONObject meta = itemJsonObject.optJSONObject("meta");
	if (meta != null)
	{
		JSONObject headerImage = meta.optJSONObject("header_image");
		if (headerImage != null)
		{
			String src = headerImage.optString("src", null);
			if (src != null)
			{
				String resolvedURL = ImageSizes.resolveImageUrl(src, ImageScaleMode.SCALE_TO_WIDTH);
				this.headerImage.setUrl(resolvedURL).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
				this.headerImage.setVisibility(View.VISIBLE);
			}
			else
			{
				headerImageFallback.setVisibility(View.VISIBLE);
			}
		}
	}
	else
	{
		headerImageFallback.setVisibility(View.VISIBLE);
	}

	// info text
	JSONObject data = itemJsonObject.optJSONObject("parameter");
	if (data != null)
	{
		String info = data.optString("text");
		infoTextView.setString(info);
	}
	else
	{
		infoTextView.setVisibility(View.GONE);
	}

	// query our db to see if there are any saved scans
	scans = com.orm.query.Select.from(QrCodeScan.class).orderBy("scandate DESC").list();

	// With no scans at all there is nothing to filter, so the switches and separator are hidden.
	if (scans.isEmpty())
	{
		// hide select and separator if there is no scan yet
		headerSeparator.setVisibility(View.INVISIBLE);
		buttonRow.setVisibility(View.INVISIBLE);
	}
	else
	{
		headerSeparator.setVisibility(View.VISIBLE);
		buttonRow.setVisibility(View.VISIBLE);
	}

	// populate the list with content from db
	adapter = new ScanListAdapter(app, this, R.layout.item_module_qrcodescanner_scanlist, scans);
	// Added before setAdapter; on older Android releases adding a header after the adapter is set
	// throws.
	listView.addHeaderView(headerView);
	listView.setAdapter(adapter);

	// show the active scan list
	loadScans(activeScanList);

	ProgressHelper.dismiss();
}

private void setupListeners()
{
	// start external barcode scanner
	newScanButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Runtime permissions exist only from Marshmallow on; older releases grant the camera
			// permission at install.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				launchScanner();
			}
			else
			{
				if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				{
					// After a denial a toast says that the permission is missing, and it is asked
					// for again.
					if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
					{
						Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
					}
					// Request code 1 is matched in onRequestPermissionsResult, which launches the
					// scanner once the permission is granted.
					requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
				}
				else
				{
					launchScanner();
				}
			}
		}
	});

	allScansButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			loadScans(0);
		}
	});

	favoriteScansButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			loadScans(1);
		}
	});

	// set listener for items in the list
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The header has no item, and placeholder entries for an empty favorites list have id -1:
			// neither takes clicks.
			QrCodeScan scan = (QrCodeScan) parent.getItemAtPosition(position);
			// if clicked item is the header or emptyview, do not allow interaction
			if (scan == null || scan.getId() == -1)
			{
				return;
			}
			// Passes the ListView position; onScanItemClicked subtracts the header.
			onScanItemClicked(position);
		}
	});

	// set listener for long click on items
	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id)
		{
			QrCodeScan scan = (QrCodeScan) parent.getItemAtPosition(position);
			// if clicked item is the header or emptyview, do not allow interaction
			if (scan == null || scan.getId() == -1)
			{
				return false;
			}
			new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
					.title(R.string.previewitem_dialog_delete_select_title)
					.items(R.array.previewitem_dialog_delete_options)
					.itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback()
					{
						@Override
						public void onSelection(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int which, CharSequence charSequence)
						{
							// Option 0 deletes the pressed scan and option 1 deletes every scan,
							// by the order of the dialog's string array.
							if (which == 0)
							{
								deleteScan(position);
							}
							if (which == 1)
							{
								deleteAllScans();
							}
						}
					})
					.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction)
						{
							materialDialog.dismiss();
						}
					})
					.show();

			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	});
}

void loadScans(int listToLoad)
{
	// The favorites branch matches rows where isfavorite equals 1; both branches return the newest
	// scans first.
	if (listToLoad == 0)
	{
		scans = com.orm.query.Select.from(QrCodeScan.class).orderBy("scandate DESC").list();
		favoriteScansButton.setSelected(false);
		allScansButton.setSelected(true);
		activeScanList = 0;
	}
	else
	{
		scans = com.orm.query.Select.from(QrCodeScan.class).where(com.orm.query.Condition.prop("isfavorite").eq(Integer.valueOf(1))).orderBy("scandate DESC").list();
		allScansButton.setSelected(false);
		favoriteScansButton.setSelected(true);
		activeScanList = 1;
	}

	// The adapter is emptied and refilled rather than replaced, so the ListView keeps its header
	// and adapter.
	adapter.clear();
	for (QrCodeScan scan : scans)
	{
		adapter.add(scan);
		adapter.notifyDataSetInvalidated();
	}

	// if empty, add emptyview only when the favorite list is shown
	if (activeScanList == 1 && adapter.getCount() == 0)
	{
		// Added only to the adapter; scans stays empty, and the click handlers reject it by its
		// id.
		QrCodeScan emptyViewScan = new QrCodeScan();
		emptyViewScan.setId(-1L);
		adapter.add(emptyViewScan);
		adapter.notifyDataSetInvalidated();
	}
	else if (activeScanList == 0 && scans.isEmpty())
	{
		// hide select and separator if there is no scan yet
		headerSeparator.setVisibility(View.INVISIBLE);
		buttonRow.setVisibility(View.INVISIBLE);
	}
	else
	{
		headerSeparator.setVisibility(View.VISIBLE);
		buttonRow.setVisibility(View.VISIBLE);
	}
}

/**
 * itemPosition is an adapter position from the star tap, so no header offset applies. In the
 * favorites list, clearing a flag makes the reload drop that row.
 */
public void toggleFavorite(int itemPosition)
{
	QrCodeScan scan = scans.get(itemPosition);
	scan.setIsFavorite(!scan.getIsFavorite());
	com.orm.SugarRecord.save(scan);
	loadScans(activeScanList);
}

public void onScanItemClicked(int itemPosition)
{
	// the list header takes the first position
	if (itemPosition > 0)
	{
		itemPosition--;
	}
	else
	{
		return;
	}

	QrCodeScan scan = scans.get(itemPosition);
	scanValue = scan.getScanValue();

	MainActivity activity = app.getMainActivity();
	activity.showFragment(ScanResultFragment.newInstance("Scan Ergebnis", scanValue), FragmentAction.REPLACE_WITH_BACKSTACK);
}

/**
 * Called from the long-press dialog with a ListView position, hence the same header offset as
 * onScanItemClicked.
 */
public void deleteScan(int itemPosition)
{
	if (itemPosition > 0)
	{
		itemPosition--;
	}
	else
	{
		return;
	}
	com.orm.SugarRecord.delete(scans.get(itemPosition));
	loadScans(activeScanList);
}

public void deleteAllScans()
{
	// Removes every stored scan, not only those of the active list. The reload then shows the
	// favorites placeholder, or hides the switches when all scans are shown.
	com.orm.SugarRecord.deleteAll(QrCodeScan.class);
	loadScans(activeScanList);
}

/**
 * forSupportFragment routes the result to this fragment's onActivityResult rather than to the
 * activity.
 */
void launchScanner()
{
	// The scan result comes back through onActivityResult(int, int, Intent).
	com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(this).setPrompt("").initiateScan();
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	if (requestCode == 1)
	{
		// An empty grantResults, as when the request is interrupted, counts as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			launchScanner();
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
		}
	}
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	// Inflated with the container but not attached; the fragment manager attaches rootView.
	rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_qrcodescanner, container, false);
	headerView = View.inflate(getActivity(), R.layout.fragment_module_qrcodescanner_headerview, null);
	app = TitanApp.getInstance();

	// setup progress dialog
	ProgressHelper.show(app.getMainActivity());

	bindViews();
	// Needs app, headerView and the bound views, so it must follow the lines above; setupListeners
	// then wires the buttons.
	populateViews();
	setupListeners();

	return rootView;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// itemJsonObject stays null if the stored string does not parse.
	if (getArguments() != null)
	{
		// retrieve data from json object
		String json = getArguments().getString("itemJsonObject");
		try
		{
			itemJsonObject = new JSONObject(json);
			uuid = itemJsonObject.optString("uuid");
			parameter = itemJsonObject.optString("parameter");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		fragTitle = getArguments().getString("fragTitle");
		activeScanList = getArguments().getInt("activeScanList");
	}
	// The instance survives configuration changes, but onCreateView still runs again and rebuilds
	// the views.
	setRetainInstance(true);
}

// JsonDownloader callback
@Override
public void onObjectResult(JSONObject json)
{

}

// JsonDownloader callback
@Override
public void onArrayResult(JSONArray json)
{
	// A non-null array only triggers another populateViews, which re-queries and rebuilds the
	// list.
	if (json != null)
	{
		populateViews();
	}
}

/**
 * Resets the action bar title each time the fragment comes back, for example when returning from
 * ScanResultFragment.
 */
@Override
public void onResume()
{
	super.onResume();
	((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);
}
}
