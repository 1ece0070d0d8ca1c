/*
 * Shows a module's voucher list, where the module JSON supplies a uuid, a download parameter and
 * an optional meta header. onCreateView first renders whatever JsonFileCache holds under the uuid.
 * onResume and swipe-to-refresh start a JsonDownloader, whose onArrayResult callback rebuilds the
 * list from the downloaded array or, on null, reads the cache again. buildVoucherList turns an
 * array into VoucherItems behind an optional header entry and prunes stored voided uuids. showList
 * then installs a new VoucherListAdapter.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.app.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.voucher.adapter.VoucherListAdapter;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;
import de.galdebex.app.android.apptitan.app.modules.voucher.store.VoucherPrefs;
import de.galdebex.app.android.apptitan.app.util.JsonDownloader;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherListFragment extends Fragment implements JsonDownloader.ResultListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private TitanApp app;

    private List<VoucherItem> vouchers;
    private JSONObject itemJson, meta;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set by the first onArrayResult. It lets loadCachedVouchers build the list even when the
     * cache is empty, so that after an answered download the empty state replaces the progress
     * dialog.
     */
    private boolean dataLoaded;

    private String uuid,parameter,fragTitle;

    /**
     * Recomputed on each buildVoucherList call. It tells showList and the adapter whether entry 0
     * is the meta header rather than a voucher.
     */
    private boolean hasHeader;

    public static VoucherListFragment newInstance(String title, JSONObject itemJSONObject){
        VoucherListFragment myFragment = new VoucherListFragment();

        Bundle args = new Bundle();
        args.putString("fragTitle",title);
        args.putString("itemJsonObject",itemJSONObject.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * force is passed through to JsonDownloader: swipe-to-refresh passes true and onResume passes
     * false. The spinner is stopped in showList or in the null branch of onArrayResult.
     */
    private void fetchVouchers(boolean force){
        refreshLayout.setRefreshing(true);
        JsonDownloader downloader = new JsonDownloader(app,uuid,force);
        downloader.listener = this;
        downloader.execute(parameter);
    }


    /**
     * A VoucherItem(null) placeholder is appended when there are no real vouchers. With a header
     * only, the size is 1, so the placeholder makes it 2. A new adapter replaces the old one on
     * every call.
     */
    private void showList() {

        //make sure list has at least a empty view to be shown
        if (vouchers.size()==0 || (hasHeader && vouchers.size()==1)) {
            //add emtpy view to vouchers
            vouchers.add(new VoucherItem(null));
        }
        adapter = new VoucherListAdapter(vouchers, hasHeader);
        recyclerView.setAdapter(adapter);

        if (refreshLayout!=null)
            refreshLayout.setRefreshing(false);

        // Closes the progress dialog opened in onCreateView.
        ProgressHelper.dismiss();
    }

    private void loadCachedVouchers(){

        JsonFileCache cache = new JsonFileCache();

        JSONArray itemsArray = cache.readJsonArray(uuid);

        // If the cache has no array and no download has answered yet, nothing is built and the
        // progress dialog stays until onArrayResult arrives.
        if (itemsArray!=null || dataLoaded) {
            buildVoucherList(itemsArray);
        }
    }

    private void buildVoucherList(JSONArray itemsArray){

        // Each build starts a new list, so header and vouchers from an earlier load never pile up.
        vouchers = new ArrayList<VoucherItem>();

        meta = itemJson.optJSONObject("meta");

        // A header needs a header_image object with a src in meta. When there is one, the meta
        // object itself becomes the first list entry.
        if(meta != null && meta.optJSONObject("header_image") != null && meta.optJSONObject("header_image").optString("src", null) != null){
            hasHeader = true;
            vouchers.add(new VoucherItem(meta));
        }else{
            hasHeader = false;
        }

        if (itemsArray != null) {
            for (int i = 0; i < itemsArray.length(); i++) {

                // optJSONObject returns null for entries that are not objects, and those entries
                // are skipped.
                JSONObject voucherObject = itemsArray.optJSONObject(i);
                if (voucherObject!=null) {
                    VoucherItem voucher = new VoucherItem(voucherObject);
                    vouchers.add(voucher);
                }
            }
        }

        // Needs the complete list, because any stored voided uuid missing from it is dropped from
        // preferences. A failed load (no array) prunes nothing.
        if (itemsArray != null)
            VoucherPrefs.pruneVouchers(vouchers);

        showList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout)inflater.inflate(
                R.layout.fragment_module_voucher,
                container, false);

        app = TitanApp.getInstance();

        recyclerView = rootView.findViewById(R.id.voucher_module_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        refreshLayout = rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchVouchers(true);
            }
        });

        // The progress dialog is shown before the cache read, and showList dismisses it once a
        // list is built.
        ProgressHelper.show(app.getMainActivity());

        loadCachedVouchers();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            String jsonObjectString = getArguments().getString("itemJsonObject");

            try {
                // If parsing fails, itemJson, uuid and parameter stay null. optString returns an
                // empty string for a missing key.
                this.itemJson = new JSONObject(jsonObjectString);
                this.uuid = itemJson.optString("uuid");
                this.parameter = itemJson.optString("parameter");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.fragTitle = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onArrayResult(JSONArray jsonArray) {
        // The flag is set before branching, so the null fallback below can still build a list.
        dataLoaded = true;
        if (jsonArray!=null) {
            buildVoucherList(jsonArray);
        }else{
            if (refreshLayout!=null)
                refreshLayout.setRefreshing(false);
            loadCachedVouchers();
        }
    }

    @Override
    public void onObjectResult(JSONObject resultObject) {
        /** ignore objects **/
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(fragTitle);
        // Fetches again on every resume, using force false.
        fetchVouchers(false);
    }
}
