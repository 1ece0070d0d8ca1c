/*
 * Shows the stored preview scans under a header holding a new-scan button and all/favourites
 * filter buttons, and lets the user scan a code or reopen, favourite or delete a scan.
 * onCreateView inflates the root and header views, then calls bindViews, setupList and
 * setupListeners in that order, because each step uses the views or adapter created by the step
 * before it. loadScans is the single refresh path: the filter buttons, favourite toggling and both
 * deletes each re-query the Sugar database and refill the adapter through it. Both a fresh camera
 * scan and a reopened list entry end in the preview scanner's requestPreviewToken with the scanned
 * value.
 */
package de.galdebex.app.android.apptitan.app.modules.previewscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melnykov.fab.FloatingActionButton;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.database.PreviewScan;
import de.galdebex.app.android.apptitan.app.modules.previewscanlist.PreviewScanAdapter;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanListView;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.List;

public class PreviewScanFragment extends Fragment
{

    private ApptitanListView listView;
    private View headerView;
    private FloatingActionButton newScanButton;
    private ApptitanButtonFlat allScansButton;
    private ApptitanButtonFlat favoriteScansButton;
    private LinearLayout headerBottomSeparator;
    private LinearLayout scanButtonRow;

    private PreviewScanAdapter adapter;
    /**
     * Holds the latest query result; after loadScans it is a fresh list, separate from the
     * adapter's backing list, and openScan and deleteScan index into it.
     */
    private List<PreviewScan> scans;

    private TitanApp app;

    private String scanValue;
    private int scanListType; //0 = all, 1 = favorites
    private LinearLayout rootView;
    /**
     * On message 1 it selects the position equal to the header count, which is the first row below
     * the header.
     */
    private Handler handler;
    private String fragTitle;

    /**
     * Binds the views to the fragment
     */
    private void bindViews()
    {
        listView = rootView.findViewById(R.id.previewscanner_listview);
        newScanButton = headerView.findViewById(R.id.scanner_new_scan_button);
        allScansButton = headerView.findViewById(R.id.previewscanner_all_scans_button);
        favoriteScansButton = headerView.findViewById(R.id.previewscanner_favorite_scans_button);
        scanButtonRow = headerView.findViewById(R.id.scan_buttonrow);
        headerBottomSeparator = headerView.findViewById(R.id.header_bottom_seperator);
    }

    /**
     * Sets up the PreviewScanAdapter
     */
    private void setupList()
    {
        scans = Select.from(PreviewScan.class).orderBy("scandate DESC").list();

        adapter = new PreviewScanAdapter(app, PreviewScanFragment.this, R.layout.item_module_previewscanner_scanlist, scans);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        int themeColor = app.getAppTheme().getHighlightColor();

        newScanButton.setColorNormal(themeColor);
        headerBottomSeparator.setBackgroundColor(themeColor);

        // With no stored scans at all, the separator and filter row are hidden, so an empty list
        // shows no filter buttons.
        int validSeperatorAndBorder = scans.isEmpty() ? LinearLayout.INVISIBLE : LinearLayout.VISIBLE;
        headerBottomSeparator.setVisibility(validSeperatorAndBorder);
        scanButtonRow.setVisibility(validSeperatorAndBorder);
        // Queries again for the chosen filter, marks the matching filter button as selected and
        // fills the adapter.
        loadScans(scanListType);


        // Closes the progress indicator opened in onCreateView now that the list is filled.
        ProgressHelper.dismiss();
    }

    /**
     * Apply listeners to the views
     */
    private void setupListeners()
    {
        newScanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Below Android 6 the camera permission is granted at install time, so the scan
                // starts at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    startScan();
                } else
                {
                    if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        // When a rationale would be shown, a toast says that the permission is
                        // missing before it is asked for again.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                        {
                            Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                        }
                        // Request code 2 is the one onRequestPermissionsResult checks; if the
                        // permission is granted, the scan starts from there.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                        return;
                    }
                    startScan();
                }
            }
        });

        allScansButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadScans(0);
            }
        });

        favoriteScansButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadScans(1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The header (no item) and the id -1 placeholder from an empty favourites list open
                // nothing.
                PreviewScan scan = (PreviewScan) parent.getItemAtPosition(position);
                if (scan == null || scan.getId() == -1)
                    return;
                // openScan receives the raw list position, header included, and subtracts one
                // itself.
                openScan(position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                PreviewScan scan = (PreviewScan) parent.getItemAtPosition(position);
                // Returning false for the header and the placeholder leaves the long press
                // unconsumed.
                if (scan == null || scan.getId() == -1)
                    return false;
                new MaterialDialog.Builder(getActivity()).title(R.string.previewitem_dialog_delete_select_title).items(R.array.previewitem_dialog_delete_options).itemsCallback(new MaterialDialog.ListCallback()
                {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
                    {
                        // Option 0 deletes the pressed scan and option 1 deletes every scan, so
                        // the order must match the previewitem_dialog_delete_options array.
                        if (which == 0)
                        {
                            deleteScan(position);
                        }
                        if (which == 1)
                        {
                            deleteAllScans();
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        dialog.dismiss();
                    }
                }).show();

                // Returning true consumes the long press.
                return true;
            }
        });
    }


    /**
     * Creates a new instance of the PreviewScanFragment
     *
     * @param fragTitle The title which will be displayed for the module
     * @return The fragment
     */
    public static PreviewScanFragment newInstance(String fragTitle)
    {
        // activeScanList 0 makes a new fragment open on the all-scans view.
        PreviewScanFragment fragment = new PreviewScanFragment();
        Bundle args = new Bundle();
        args.putString("fragTitle", fragTitle);
        args.putInt("activeScanList", 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_module_previewscanner, container, false);
        headerView = View.inflate(getActivity(), R.layout.fragment_module_previewscanner_headerview, null);

        app = TitanApp.getInstance();
        ProgressHelper.show(app.getMainActivity());
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                {
                    listView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int scrollPos = listView.getHeaderViewsCount();
                            listView.setSelection(scrollPos);
                        }
                    });
                }
            }
        };

        bindViews();
        setupList();
        setupListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult yields null for results the scanner integrator did not start, and
        // those are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null)
        {
            // Null contents means the scanner closed without a code, so the progress indicator
            // shown by startScan is dismissed here; on success it is not dismissed in this method.
            if (scanResult.getContents() == null)
            {
                ProgressHelper.dismiss();
                Toast.makeText(getActivity(), R.string.previewscanner_scan_aborted_manually, Toast.LENGTH_SHORT).show();
            } else
            {
                scanValue = scanResult.getContents();
                app.getPreviewScanner().requestPreviewToken(getActivity(), scanValue);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == 2)
        {
            // An empty grantResults array counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startScan();
            else
                Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Without arguments scanListType keeps its default 0, the all-scans view.
            scanListType = getArguments().getInt("activeScanList");
            fragTitle = getArguments().getString("fragTitle");
        }

        setHasOptionsMenu(true);
    }

    /**
     * Starts a scan
     */
    void startScan()
    {
        ProgressHelper.show(getActivity());
        // forSupportFragment sends the scanner result to this fragment's onActivityResult rather
        // than to the activity's.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(PreviewScanFragment.this);
        integrator = integrator.setPrompt("");
        integrator.initiateScan();
    }

    /**
     * Deletes all scans from the database
     */
    public void deleteAllScans()
    {
        // loadScans afterwards empties the adapter and, in the all view, hides the header
        // controls.
        SugarRecord.deleteAll(PreviewScan.class);
        loadScans(scanListType);
    }

    /**
     * Opens a scan
     *
     * @param position The position of the scan which should be opened
     */
    public void openScan(int position)
    {
        // The list has a header view, so list positions are shifted by one
        if (position <= 0)
            return;
        // Example: tapping the first scan gives list position 1, because position 0 is the header,
        // and that maps to index 0.
        PreviewScan scan = scans.get(position - 1);

        // The scanner's received flag is reset before each new token request.
        app.getPreviewScanner().setResultReceived(false);

        scanValue = scan.getScanValue();
        ProgressHelper.show(getActivity());
        app.getPreviewScanner().requestPreviewToken(getActivity(), scanValue);
    }

    /**
     * Toggles the favorite flag of a scan
     *
     * @param position The position of the scan which favorite flag should be toggled
     */
    public void toggleFavorite(int position)
    {
        // This position comes from the adapter row, which excludes the header, so no offset is
        // applied here, unlike in openScan and deleteScan.
        PreviewScan scan = scans.get(position);
        boolean newValue = !scan.getIsFavorite();
        scan.setIsFavorite(newValue);
        // save persists the flipped flag, and loadScans then rereads the data, so an unstarred
        // scan leaves the favourites view at once.
        SugarRecord.save(scan);

        loadScans(scanListType);
    }

    /**
     * Deletes a scan
     *
     * @param position The position of the scan which should be removed
     */
    public void deleteScan(int position)
    {
        // Same header offset as openScan: position 0 is the header and is ignored.
        if (position <= 0)
            return;
        PreviewScan scan = scans.get(position - 1);
        SugarRecord.delete(scan);

        loadScans(scanListType);
    }

    /**
     * Loads the scans into the PreviewScanAdapter
     *
     * @param listType The type int of the scan list to be displayed
     */
    void loadScans(int listType)
    {
        // Any type other than 0 is treated as favourites, and scanListType is normalised to 0 or
        // 1.
        if (listType == 0)
        {
            scans = Select.from(PreviewScan.class).orderBy("scandate DESC").list();
            favoriteScansButton.setSelected(false);
            allScansButton.setSelected(true);
            scanListType = 0;
        } else
        {
            // The favourite flag is matched as the number 1 in the isfavorite column.
            scans = Select.from(PreviewScan.class).where(Condition.prop("isfavorite").eq(1)).orderBy("scandate DESC").list();
            allScansButton.setSelected(false);
            favoriteScansButton.setSelected(true);
            scanListType = 1;
        }
        // clear and add act on the adapter's own backing list, not on the scans list assigned just
        // above.
        adapter.clear();
        for (PreviewScan scan : scans)
        {
            adapter.add(scan);
            adapter.notifyDataSetInvalidated();
        }
        // An empty favourites view gets one placeholder with id -1, which the adapter draws as its
        // empty-state row and the click handlers skip.
        if (scanListType == 1 && adapter.getCount() == 0)
        {
            PreviewScan emptyViewScan = new PreviewScan();
            emptyViewScan.setId(-1L);
            adapter.add(emptyViewScan);
            adapter.notifyDataSetInvalidated();
        } else if (scanListType == 0 && scans.isEmpty())
        {
            // In the all view with no scans the header controls are hidden; an empty favourites
            // view leaves their visibility as it was.
            headerBottomSeparator.setVisibility(LinearLayout.INVISIBLE);
            scanButtonRow.setVisibility(LinearLayout.INVISIBLE);
        } else
        {
            headerBottomSeparator.setVisibility(LinearLayout.VISIBLE);
            scanButtonRow.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * The title from the arguments is set on every resume, and the cast requires the host activity
     * to be a MainActivity.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);
    }

}
