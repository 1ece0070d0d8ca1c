/*
 * Shows one district's garbage collection schedule and lets the user choose which garbage variants
 * send reminders. When the view is created, the cached district detail and reminders are shown
 * first. fetchDistrict then asks the server, caches the reply under the same keys, and hands the
 * collection dates to ScheduleLoadTask, whose onLoaded fills the list through showContent. Choices
 * made in the reminder dialog become add and remove requests, and each successful reply rewrites
 * the reminder cache and reminderIds. Every asynchronous result is applied only while the fragment
 * is resumed and the activity is not paused; a district or schedule result arriving otherwise sets
 * dropped, and onResume then fetches again.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.district;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.garbage.storage.GarbageVariantStore;
import de.galdebex.app.android.apptitan.app.modules.garbage.model.ScheduleItem;
import de.galdebex.app.android.apptitan.app.modules.garbage.request.DistrictDetailRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request.AddRemindersRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request.RemoveRemindersRequest;
import de.galdebex.app.android.apptitan.app.modules.garbage.task.ScheduleLoadTask;
import de.galdebex.app.android.apptitan.app.modules.garbage.ui.adapter.ScheduleAdapter;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScheduleCallback so that ScheduleLoadTask can hand its parsed items back through
 * onLoaded.
 */
public class GarbageDistrictDetailFragment extends Fragment implements ScheduleLoadTask.ScheduleCallback {

    // Fragment parameters
    public static String districtIdArg = "district_id";
    public static String titleArg = "frag_title";
    public static String moduleIdArg = "module_id";

    // fields
    private String fragTitle;
    /**
     * Set from the title of the cached or fetched district and appended to the heading by
     * showContent; it stays null until one of them parses.
     */
    private String districtTitle;
    private int districtId;

    // Framework related fields
    private TitanApp app;
    private MainActivity mainActivity;
    /**
     * Filled by onLoaded. processSchedules first resets it to an empty list, so a showContent call
     * made before the task reports back shows the placeholder row.
     */
    private List<ScheduleItem> items;
    private LinearLayout rootView;
    /**
     * True only between onResume and onPause. It starts false, so a result that arrives before the
     * first onResume is dropped and fetched again.
     */
    private boolean resumed;
    // A result that arrived while paused was dropped; onResume fetches again.
    private boolean dropped;
    private static String logTag = "GarbageDistrictDetail";

    // UI elements
    private ApptitanTextView titleView;
    private ApptitanTextView descriptionView;
    private ApptitanTextView reminderButton;
    private RecyclerView scheduleList;

    //reminders
    private static String detailCachePrefix = "garbage_district_detail";
    /**
     * Keys are prefix, module id and district id joined by underscores: module "abc" and district
     * 42 give garbage_district_reminder_abc_42, and the detail key is built the same way.
     */
    private static String reminderCachePrefix = "garbage_district_reminder";
    private String moduleId;
    private JSONArray reminders;
    /**
     * Positions, in the iteration order of variantNames, of the variants that currently have
     * reminders; rebuilt by updateCheckedIndexes and used to pre-check the dialog rows.
     */
    private Integer[] checkedIndexes;
    /**
     * Maps variant id to title and is loaded in setUpViews. Reminders are matched against it by
     * title, and the dialog rows follow its iteration order.
     */
    private Map<Integer, String> variantNames;
    /**
     * Ids of variants with an active reminder, taken from the last reminder JSON or set
     * optimistically when the dialog closes.
     */
    private List<Integer> reminderIds;

    /**
     * Title, district id and module id travel as arguments under the keys above and are read back
     * in onCreate.
     */
    public static GarbageDistrictDetailFragment newInstance(String title, int districtId, String moduleId) {

        GarbageDistrictDetailFragment fragment = new GarbageDistrictDetailFragment();
        Bundle extras = new Bundle();
        extras.putString(titleArg, title);
        extras.putInt(districtIdArg, districtId);
        extras.putString(moduleIdArg, moduleId);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * The parsing runs in a ScheduleLoadTask, and the list is only shown once its result arrives
     * in onLoaded.
     */
    private void processSchedules(JSONArray schedules) {
        items = new ArrayList<>();
        ScheduleLoadTask task = new ScheduleLoadTask(schedules, this.districtId, this.districtTitle, this.moduleId);
        task.callback = this;
        task.execute("");
    }

    private void setUpViews() {

        titleView = rootView.findViewById(R.id.fragment_garbage_district_detail_title_textview);
        descriptionView = rootView.findViewById(R.id.fragment_garbage_district_detail_description_textview);
        reminderButton = rootView.findViewById(R.id.fragment_garbage_district_detail_reminder_button);
        scheduleList = rootView.findViewById(R.id.fragment_garbage_district_detail_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        scheduleList.setLayoutManager(layoutManager);
        scheduleList.setHasFixedSize(true);

        JSONObject cachedDistrict;
        JsonFileCache fileCache = new JsonFileCache();

        // read district schedule from cache
        String cacheIdentifier = detailCachePrefix + "_" + this.moduleId + "_" + this.districtId;
        // The cached district is the whole server response stored by fetchDistrict's onSuccess, so
        // it carries the same district and collectionDates keys.
        cachedDistrict = fileCache.readJsonObject(cacheIdentifier);

        // read reminders from cache
        cacheIdentifier = reminderCachePrefix + "_" + this.moduleId + "_" + this.districtId;
        reminders = fileCache.readJsonArray(cacheIdentifier);

        // Load selectable variants
        GarbageVariantStore store = new GarbageVariantStore();
        // Must be loaded before restoreReminders runs, because that method maps reminder titles to
        // ids through this map.
        variantNames = store.getVariantTitles(moduleId);

        if (reminders != null)
            restoreReminders(reminders);

        // Cached schedules are processed so that content can appear before, or without, the
        // network reply. A JSON error here only skips the cache, and the fetch below still runs.
        if (cachedDistrict != null)
            try {
                districtTitle = cachedDistrict.getJSONObject("district").getString("title");
                JSONArray cachedSchedules = cachedDistrict.getJSONArray("collectionDates");
                processSchedules(cachedSchedules);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Runs after the cache has been read, so the server reply, when it comes, overrides what
        // the cache gave.
        fetchDistrict();
    }

    private void showContent() {

        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderDialog();
            }
        });

        // If no schedules are available show an empty-list entry
        if (items == null)
            items = new ArrayList<>();
        // A single placeholder row stands in for an empty schedule, so the list never has
        // zero rows.
        if (items.size() == 0) {
            ScheduleItem scheduleItem = new ScheduleItem();
            scheduleItem.setPlaceholder(true);
            scheduleItem.setDistrictTitle(getString(R.string.apptitan_empty_list_title));
            items.add(scheduleItem);
        }
        // A new adapter is built on every call, so the list reflects the current items.
        ScheduleAdapter adapter = new ScheduleAdapter(items);
        scheduleList.setAdapter(adapter);
        titleView.setString(app.getResources().getString(R.string.service_garbage_district) + " " + districtTitle);
        // Dismisses the spinner shown in onCreateView. Each path through fetchDistrict ends here
        // unless its result was dropped.
        ProgressHelper.dismiss();
    }

    private void fetchDistrict() {
        // Cleared on every attempt. Only a callback that finds the fragment not visible sets it
        // again, and onResume then repeats this fetch.
        dropped = false;

        // without network only the cached content is shown
        if (!NetworkUtils.isNetworkAvailable(app)) {
            Toast.makeText(app.getMainActivity(), app.getMainActivity().getResources().getString(R.string.network_unavailable_short), Toast.LENGTH_SHORT).show();
            // Shows whatever items the cache has produced so far, which may be just the
            // placeholder row.
            showContent();
            return;
        }

        // start fetching
        DistrictDetailRequest request = new DistrictDetailRequest(app, this.districtId, this.moduleId) {

            @Override
            public void onError(Responses.NetworkFailure networkFailure) {

                // The visibility check shared by every callback: the activity must not be paused,
                // and onResume must have run since the last onPause.
                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    // The message is built as the general error, two spaces, the schedule error,
                    // one space, then the try-later hint.
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_schedules_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    showContent();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse) {

                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_schedules_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    showContent();
                } else {
                    dropped = true;
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse) {
                if (!app.getMainActivity().isPaused() && resumed) {

                    JSONObject json = successResponse.getJson();

                    try {

                        JSONObject district = json.getJSONObject("district");

                        // save to cache
                        String cacheIdentifier = detailCachePrefix + "_" + moduleId + "_" + districtId;
                        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
                        // The whole response is cached under the key that setUpViews reads, and
                        // only the district object has been checked at this point. A reply missing
                        // collectionDates or reminder is therefore still cached before the
                        // exception below is thrown.
                        cache.put(cacheIdentifier, "json", json.toString().getBytes());

                        // proceed
                        districtTitle = district.getString("title");
                        JSONArray schedules = json.getJSONArray("collectionDates");
                        JSONArray reminderData = json.getJSONArray("reminder");

                        // save reminders to cache
                        cacheIdentifier = reminderCachePrefix + "_" + moduleId + "_" + districtId;
                        cache = DiskCache.getInstance(app.getConfig(), app);
                        cache.put(cacheIdentifier, "json", reminderData.toString().getBytes());

                        // Reminders are restored before the schedules are processed, so the dialog
                        // reflects the server even while the list is still loading.
                        restoreReminders(reminderData);

                        processSchedules(schedules);

                    } catch (JSONException e) {
                        // Any missing key lands here, and the list is then shown from whatever
                        // items currently holds.
                        Log.d(logTag, "Error: " + e);
                        showContent();
                    }
                } else {
                    dropped = true;
                }
            }
        };
        app.getConfig().getClient().send(request);
    }

    private void showReminderDialog() {

        // With no variants there is nothing to list, so the dialog is not opened.
        if (variantNames.size() == 0) {
            Toast.makeText(app.getMainActivity(), "Aktuell sind keine Müllarten verfügbar. Versuchen Sie es später erneut.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Recomputed just before the dialog is built, so the pre-checked rows match reminderIds as
        // they are now.
        updateCheckedIndexes();

        int i = 0;
        // Titles go into this array in the same map iteration order that updateCheckedIndexes
        // uses, so index k in the dialog and in checkedIndexes refers to the same variant.
        final String[] variants = new String[variantNames.size()];
        for (Map.Entry<Integer, String> va : variantNames.entrySet()) {
            variants[i] = va.getValue();
            i++;
        }

        new MaterialDialog.Builder(app.getMainActivity())
                .title(R.string.service_garbage_reminder_title)
                .content(R.string.service_garbage_district_detail_dialog_description)
                .cancelable(true)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The dialog acts on any dismissal, including a cancel. When offline, the
                        // changes are discarded and reminderIds stays as it was.
                        if (!NetworkUtils.isNetworkAvailable(app)) {
                            Toast.makeText(app.getMainActivity(), app.getMainActivity().getResources().getString(R.string.network_unavailable_short), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Integer[] selected = ((MaterialDialog) dialog).getSelectedIndices();
                        List<Integer> selectedList = new ArrayList<>();
                        // If no row is selected, selectedList is empty, so every current reminder
                        // id ends up in the remove request below.
                        if (selected != null)
                            Collections.addAll(selectedList, selected);

                        // Example: the variants iterate as 1 Bio, 2 Papier, 3 Rest, reminderIds is
                        // [2, 3], and rows 0 and 1 are checked. Ids 1 and 2 are collected and 2 is
                        // taken out of reminderIds, so 1 and 2 are sent to be added and 3 to be
                        // removed.
                        List<Integer> addVariantIds = new ArrayList<>();
                        int variantId = -1;
                        for (Integer integer : selectedList) {
                            // Each selected row is mapped back to its id by title; where titles
                            // repeat, the last matching entry in iteration order wins.
                            String selectedVariantName = variants[integer];
                            for (Map.Entry<Integer, String> entry : variantNames.entrySet()) {
                                if (entry.getValue().equals(selectedVariantName)) {
                                    variantId = entry.getKey();
                                }
                            }

                            if (variantId != -1) {
                                // The cast selects remove(Object), which deletes the id value
                                // rather than the element at that index. What stays in reminderIds
                                // are the previously active variants that the user unchecked.
                                reminderIds.remove((Integer) variantId);
                                addVariantIds.add(variantId);
                            }
                        }
                        // Every checked variant is sent to be added, including ones that already
                        // had a reminder.
                        if (addVariantIds.size() > 0)
                            addReminders(addVariantIds);

                        if (reminderIds.size() > 0)
                            removeReminders(reminderIds);

                        Toast.makeText(app.getMainActivity(), getString(R.string.service_garbage_district_detail_reminder_dialog_toast_message), Toast.LENGTH_SHORT).show();

                        // reminderIds is updated at once, without waiting for the replies; a later
                        // successful add or remove reply overwrites it through restoreReminders.
                        reminderIds = addVariantIds;

                        updateCheckedIndexes();
                    }
                })
                .items(variants)
                .itemsCallbackMultiChoice(checkedIndexes, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, Integer[] integers, CharSequence[] charSequences) {
                        // Returning true lets every check change stand; the selection is acted on
                        // in the dismiss listener.
                        return true;
                    }
                })
                .build().show();

    }

    /**
     * Turns each reminder id into its position in the iteration order of variantNames. For
     * example, entries 5 Bio and 7 Papier with reminderIds [7] give checkedIndexes [1]. An id that
     * is not found in the map leaves its slot null, and a null reminderIds is first replaced by an
     * empty list.
     */
    private void updateCheckedIndexes() {
        if (reminderIds == null)
            reminderIds = new ArrayList<>();

        checkedIndexes = new Integer[reminderIds.size()];
        for (int c = 0; c < reminderIds.size(); c ++) {
            int i = 0;
            for (Map.Entry<Integer, String> entry : variantNames.entrySet()) {
                if (entry.getKey().equals(reminderIds.get(c))) {
                    checkedIndexes[c] = i;
                }
                i++;
            }
        }
    }

    /**
     * Asks the server to add reminders for the given variant ids. On success, the reply's
     * data.reminder array becomes both the cached reminder list and the source of reminderIds.
     * Failures only show a toast, and a reply that arrives while the fragment is not visible is
     * ignored, not retried.
     */
    private void addReminders(List<Integer> variantIds) {

        AddRemindersRequest request = new AddRemindersRequest(app, this.districtId, variantIds, moduleId) {

            @Override
            public void onError(Responses.NetworkFailure networkFailure) {
                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_reminder_add_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse) {

                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_reminder_add_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse) {

                if (!app.getMainActivity().isPaused() && resumed) {
                    try {

                        JSONObject json = successResponse.getJson();
                        JSONObject data = json.getJSONObject("data");
                        JSONArray remindersArray = data.getJSONArray("reminder");

                        // save reminders to cache
                        String cacheIdentifier = reminderCachePrefix + "_" + moduleId + "_" + districtId;
                        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
                        cache.put(cacheIdentifier, "json", remindersArray.toString().getBytes());

                        restoreReminders(remindersArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        app.getConfig().getClient().send(request);
    }

    /**
     * Rebuilds reminderIds from reminder JSON by matching each entry's variant title against
     * variantNames. A null array leaves reminderIds unchanged. An entry that fails to parse, or
     * whose title matches no variant, is skipped, and a title shared by several variants adds all
     * of their ids.
     */
    private void restoreReminders(JSONArray reminderData) {

        if (reminderData == null)
            return;

        reminderIds = new ArrayList<>();
        for (int i = 0; i < reminderData.length(); i++) {
            try {
                JSONObject entry = reminderData.getJSONObject(i);
                String entryVariantName = entry.getJSONObject("variant").getString("title");

                // get variant id
                for (Map.Entry<Integer, String> var : variantNames.entrySet()) {
                    if (var.getValue().equals(entryVariantName)) {
                        reminderIds.add(var.getKey());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like addReminders but deletes reminders for the given variant ids; a successful reply
     * likewise replaces the cached reminders and reminderIds.
     */
    private void removeReminders(List<Integer> variantIds) {

        final RemoveRemindersRequest request = new RemoveRemindersRequest(app, this.districtId, variantIds, this.moduleId) {
            @Override
            public void onError(Responses.NetworkFailure networkFailure) {

                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_reminder_remove_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Responses.FailureResponse failureResponse) {

                if (!app.getMainActivity().isPaused() && resumed) {

                    // Construct error message
                    String errorMessage = app.getMainActivity().getResources().getString(R.string.general_error);
                    errorMessage = errorMessage + "  " + app.getMainActivity().getResources().getString(R.string.garbage_reminder_remove_error);
                    errorMessage = errorMessage + " " + app.getMainActivity().getResources().getString(R.string.general_error_try_later);
                    Toast.makeText(app.getMainActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(Responses.SuccessResponse successResponse) {

                if (!app.getMainActivity().isPaused() && resumed) {
                    try {
                        JSONObject json = successResponse.getJson();
                        JSONObject data = json.getJSONObject("data");
                        JSONArray remindersArray = data.getJSONArray("reminder");

                        // save reminders to cache
                        String cacheIdentifier = reminderCachePrefix + "_" + moduleId + "_" + districtId;
                        DiskCache cache = DiskCache.getInstance(app.getConfig(), app);
                        cache.put(cacheIdentifier, "json", remindersArray.toString().getBytes());

                        if (app.getMainActivity().isPaused() || !resumed)
                            return;

                        restoreReminders(remindersArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        app.getConfig().getClient().send(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast holds only while the root element of the layout is a LinearLayout.
        this.rootView = (LinearLayout)inflater.inflate(R.layout.fragment_garbage_district_detail, container, false);
        app = TitanApp.getInstance();
        mainActivity = app.getMainActivity();

        // Stays visible until showContent or onPause() dismisses it.
        ProgressHelper.show(app.getMainActivity());

        // setUpViews needs app and rootView, so it runs after both are set; it also starts the
        // network fetch.
        setUpViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the title and module id stay null and the district id stays 0.
        if (getArguments() != null) {
            this.fragTitle = getArguments().getString(titleArg);
            this.districtId = getArguments().getInt(districtIdArg);
            this.moduleId = getArguments().getString(moduleIdArg);
        }
        // Retaining the instance keeps fields such as items and reminderIds across configuration
        // changes. onCreateView still runs again, rebuilding the views and fetching again.
        setRetainInstance(true);
    }

    @Override
    public void onLoaded(List<ScheduleItem> schedules) {

        // A schedule result that is dropped here is not kept; a full fetch is repeated on resume
        // instead.
        if (!app.getMainActivity().isPaused() && resumed) {
            this.items = schedules;
            showContent();
        } else {
            dropped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Only a dropped result causes a new fetch; otherwise the content already shown stays as
        // it is.
        if (dropped) {
            fetchDistrict();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The spinner is not shown again in onResume, so a fetch repeated after resume runs
        // without it.
        ProgressHelper.dismiss();
    }
}
