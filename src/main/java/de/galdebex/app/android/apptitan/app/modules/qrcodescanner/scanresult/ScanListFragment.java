package de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanresult;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.i;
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
public class ScanListFragment extends i implements JsonDownloader.ResultListener
{

// views
private LinearLayout rootView;
private LinearLayout buttonRow;
private LinearLayout headerSeparator;

private ApptitanListView listView;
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
private List<QrCodeScan> scans;
private String scanValue;
private int activeScanList;

// Create new instance with the given title and json item
public static ScanListFragment newInstance(String fragTitle, JSONObject jsonObject)
{
	ScanListFragment fragment = new ScanListFragment();
	Bundle args = new Bundle();
	args.putString("fragTitle", fragTitle);
	args.putString("itemJsonObject", jsonObject.toString());
	args.putInt("activeScanList", 0);
	fragment.g(args);
	return fragment;
}

/**
 * A null result means this request was not from the scanner; a null value means the user
 * cancelled.
 */
@Override
public void a(int requestCode, int resultCode, Intent intent)
{
	// process the result from the scanning activity
	com.google.zxing.d.a.b scanResult = com.google.zxing.d.a.a_2.a(requestCode, resultCode, intent);

	// if the scan was successfull, save it and show the result
	MainActivity activity = app.getMainActivity();
	activity.setPaused(false);
	if (scanResult != null)
	{
		if (scanResult.a() == null)
		{
			Toast.makeText(l(), R.string.previewscanner_scan_aborted_manually, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// save the new scan to db
			QrCodeScan scan = new QrCodeScan();
			scan.setScanValue(scanResult.a());
			// Stored in epoch milliseconds; the lists sort on this descending, so the new scan
			// shows first.
			scan.setScanDate(System.currentTimeMillis());
			scan.setIsFavorite(false);
			com.b.d.save(scan);

			// launch result view
			activity.showFragment(ScanResultFragment.newInstance("Scan Ergebnis", scanResult.a()), FragmentAction.REPLACE_WITH_BACKSTACK);
		}
	}
}

/**
 * All views except the list live in headerView, which must be inflated before this runs.
 */
private void bindViews()
{
	listView = (ApptitanListView) rootView.findViewById(R.id.qrcodescanner_listview);
	headerImage = (TitanImageView) headerView.findViewById(R.id.qrcodescanner_apptitan_image);
	headerImageFallback = (ImageView) headerView.findViewById(R.id.qrcodescanner_apptitan_image_fallback);
	infoTextView = (ApptitanTextView) headerView.findViewById(R.id.qrcodescanner_info_textview);
	newScanButton = (FloatingActionButton) headerView.findViewById(R.id.qrcodescanner_new_scan_button);
	buttonRow = (LinearLayout) headerView.findViewById(R.id.qrcode_scan_buttonrow);
	allScansButton = (ApptitanButtonFlat) headerView.findViewById(R.id.qrcodescanner_all_scans_button);
	favoriteScansButton = (ApptitanButtonFlat) headerView.findViewById(R.id.qrcodescanner_favorite_scans_button);
	headerSeparator = (LinearLayout) headerView.findViewById(R.id.header_bottom_seperator);
}

private void populateViews()
{
	// set theme color on various parts of this fragment
	int themeColor = app.getFeatureManager().getThemeColor();
	newScanButton.setColorNormal(themeColor);
	headerSeparator.setBackgroundColor(themeColor);

	// create image from given json value
	headerImage.setVisibility(View.GONE);
	headerImageFallback.setVisibility(View.GONE);
	JSONObject meta = itemJsonObject.optJSONObject("meta");
	if (meta != null)
	{
		JSONObject headerImage = meta.optJSONObject("header_image");
		if (headerImage != null)
		{
			// The null fallback makes a missing src take the fallback branch.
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
	scans = com.b.b.b.a(QrCodeScan.class).a("scandate DESC").a();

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
	// Added before setAdapter. The header then takes list position 0, so ListView positions are
	// one higher than indexes into scans.
	listView.addHeaderView(headerView);
	listView.setAdapter(adapter);

	// show the active scan list
	loadScans(activeScanList);

	// Closes the progress dialog shown in onCreateView.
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
			// Runtime camera permission only exists from Android 6.0; earlier versions grant it at
			// install.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				launchScanner();
			}
			else
			{
				if (l().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				{
					if (a(Manifest.permission.CAMERA))
					{
						Toast.makeText(l(), a(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Request code 1 is matched in the permission result callback, which
						// launches the scanner on grant.
						a(new String[] { Manifest.permission.CAMERA }, 1);
					}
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
			// Placeholder entries for an empty favorites list have id -1 and take no clicks.
			QrCodeScan scan = (QrCodeScan) parent.getItemAtPosition(position);
			// if clicked item is emptyview, do not allow interaction
			if (scan.getId() == -1)
			{
				return;
			}
			// Passes the ListView position, header included; onScanItemClicked removes the offset.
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
			// if clicked item is emptyview, do not allow interaction
			if (scan.getId() == -1)
			{
				return false;
			}
			new com.afollestad.materialdialogs.f.a_2(l())
					.a(R.string.previewitem_dialog_delete_select_title)
					.c(R.array.previewitem_dialog_delete_options)
					.a(new com.afollestad.materialdialogs.f.e()
					{
						@Override
						public void a(com.afollestad.materialdialogs.f materialDialog, View view, int i, CharSequence charSequence)
						{
							// Option 0 deletes only this scan, option 1 deletes every scan.
							if (i == 0)
							{
								deleteScan(position);
							}
							if (i == 1)
							{
								deleteAllScans();
							}
						}
					})
					.a(new com.afollestad.materialdialogs.f.k()
					{
						@Override
						public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b dialogAction)
						{
							materialDialog.dismiss();
						}
					})
					.c();

			return true;
		}
	});
}

/**
 * 0 loads all scans, any other value loads favorites; the adapter is emptied and refilled from the
 * new query.
 */
void loadScans(int listToLoad)
{
	if (listToLoad == 0)
	{
		scans = com.b.b.b.a(QrCodeScan.class).a("scandate DESC").a();
		favoriteScansButton.setSelected(false);
		allScansButton.setSelected(true);
		activeScanList = 0;
	}
	else
	{
		// Favorites are stored with isfavorite equal to 1.
		scans = com.b.b.b.a(QrCodeScan.class).a(com.b.b.a_2.a("isfavorite").a(Integer.valueOf(1))).a("scandate DESC").a();
		allScansButton.setSelected(false);
		favoriteScansButton.setSelected(true);
		activeScanList = 1;
	}

	adapter.clear();
	for (QrCodeScan scan : scans)
	{
		adapter.add(scan);
		adapter.notifyDataSetInvalidated();
	}

	// if empty, add emptyview only when the favorite list is shown
	if (activeScanList == 1 && adapter.getCount() == 0)
	{
		// The placeholder goes only into the adapter, not into scans.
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
 * itemPosition is used directly as an index into scans, as passed from the adapter row.
 */
public void toggleFavorite(int itemPosition)
{
	QrCodeScan scan = scans.get(itemPosition);
	scan.setIsFavorite(!scan.getIsFavorite());
	com.b.d.save(scan);
	// Reloading the favorites list drops a scan that was just unfavorited.
	loadScans(activeScanList);
}

/**
 * Position 0 is the list header and is ignored.
 */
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
 * Same header offset as onScanItemClicked.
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
	com.b.d.delete(scans.get(itemPosition));
	loadScans(activeScanList);
}

public void deleteAllScans()
{
	// Removes every stored scan, favorites included, whichever list is active.
	com.b.d.deleteAll(QrCodeScan.class);
	loadScans(activeScanList);
}

void launchScanner()
{
	// The scan result comes back through a(int, int, Intent).
	com.google.zxing.d.a.a_2.a(this).a("").b();
}

@Override
public void a(int requestCode, String[] permissions, int[] grantResults)
{
	if (requestCode == 1)
	{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			launchScanner();
		}
		else
		{
			Toast.makeText(l(), a(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
		}
	}
}

@Override
public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	// Both views are inflated before bindViews reads from them; headerView has no parent because
	// it is added to the list later.
	rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_qrcodescanner, container, false);
	headerView = View.inflate(l(), R.layout.fragment_module_qrcodescanner_headerview, null);
	app = TitanApp.getInstance();

	// setup progress dialog
	ProgressHelper.show(app.getMainActivity());

	bindViews();
	populateViews();
	setupListeners();

	return rootView;
}

@Override
public void a(Bundle savedInstanceState)
{
	super.a(savedInstanceState);
	// Arguments are the ones set in newInstance.
	if (h() != null)
	{
		// retrieve data from json object
		String json = h().getString("itemJsonObject");
		try
		{
			itemJsonObject = new JSONObject(json);
			uuid = itemJsonObject.optString("uuid");
			parameter = itemJsonObject.optString("parameter");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		fragTitle = h().getString("fragTitle");
		activeScanList = h().getInt("activeScanList");
	}
	d(true);
}

// JsonDownloader callback
@Override
public void a(JSONObject json)
{

}

// JsonDownloader callback
@Override
public void a(JSONArray json)
{
	if (json != null)
	{
		populateViews();
	}
}

@Override
public void t()
{
	super.t();
	((MainActivity) l()).g().a(fragTitle);
}
}
