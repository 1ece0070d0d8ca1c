/*
 * Shows one subscribed reminder row and, on tap, asks for confirmation before unsubscribing it. On
 * confirm, it notes the row's index and the row above it, removes the row from the adapter at
 * once, and then sends a RemoveReminderRequest. On error or failure the removed rows are put back
 * and an error toast appears. On success the returned reminder array is written to the disk cache
 * and a success toast appears. All three callbacks do nothing while the main activity is paused,
 * and bind must run before any tap because onClick reads the reminder and adapter fields.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminder.adapter.ReminderAdapter;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model.Reminder;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request.RemoveReminderRequest;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageDistrictViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Cache keys are this prefix plus the module id and district id, as in
     * "garbage_district_reminder_<moduleId>_<districtId>".
     */
    private static String CACHE_PREFIX = "garbage_district_reminder";

    /**
     * Taken from the app singleton; it supplies the dialog's host activity, strings, the network
     * client and the cache configuration.
     */
    private TitanApp app;
    private ApptitanTextView titleView;
    /**
     * Both adapter and reminder stay null until bind is called.
     */
    private ReminderAdapter adapter;
    private Reminder reminder;

    public GarbageDistrictViewHolder(LinearLayout layout) {
        super(layout);
        this.app = TitanApp.getInstance();
        this.titleView = layout.findViewById(R.id.item_garbage_reminder_waste_title);
        // The whole row layout is the tap target.
        layout.setOnClickListener(this);
    }

    public void bind(Reminder reminder, ReminderAdapter adapter) {
        this.reminder = reminder;
        this.adapter = adapter;
        this.titleView.setString(this.reminder.getTitle());
    }

    @Override
    public void onClick(View v) {
        // The dialog is hosted by the main activity, not the view's context; setCancelable(false)
        // means only the two buttons close it.
        new AlertDialog.Builder(this.app.getMainActivity())
                .setTitle(R.string.service_garbage_district_schedule_confirm_unsubscribe_dialog_title)
                .setMessage(R.string.service_garbage_district_schedule_confirm_unsubscribe_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.service_garbage_district_schedule_confirm_unsubscribe_dialog_positiv_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The index is read while the reminder is still in the adapter; after
                        // removeItem, indexOfItem could no longer find it.
                        RemoveReminderRequest request = new RemoveReminderRequest(
                                GarbageDistrictViewHolder.this.app,
                                GarbageDistrictViewHolder.this.reminder,
                                GarbageDistrictViewHolder.this.adapter.indexOfItem(GarbageDistrictViewHolder.this.reminder)) {

                            @Override
                            public void onError(Responses.NetworkFailure error) {
                                // Callbacks can arrive after the activity has been paused. The
                                // adapter and toasts are then left untouched.
                                if (GarbageDistrictViewHolder.this.app.getMainActivity().isPaused()) {
                                    return;
                                }
                                // Put back the entries removed before the request was sent.
                                if (this.isInserted()) {
                                    // The upper row goes back first so the reminder lands below
                                    // it; for example, with the header at 3 and the reminder at 4,
                                    // the header is restored at 3 and then the reminder at 4.
                                    GarbageDistrictViewHolder.this.adapter.insertItem(this.getPreviousReminder(), this.getPosition()-1);
                                }
                                GarbageDistrictViewHolder.this.adapter.insertItem(this.getReminder(), this.getPosition());
                                Toast.makeText(GarbageDistrictViewHolder.this.app,
                                        GarbageDistrictViewHolder.this.app.getString(R.string.general_error) + " " + GarbageDistrictViewHolder.this.app.getString(R.string.general_error_try_later),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail(Responses.FailureResponse failure) {
                                if (GarbageDistrictViewHolder.this.app.getMainActivity().isPaused()) {
                                    return;
                                }
                                // Put back the entries removed before the request was sent, as onError does.
                                if (this.isInserted()) {
                                    GarbageDistrictViewHolder.this.adapter.insertItem(this.getPreviousReminder(), this.getPosition()-1);
                                }
                                GarbageDistrictViewHolder.this.adapter.insertItem(this.getReminder(), this.getPosition());
                                Toast.makeText(GarbageDistrictViewHolder.this.app,
                                        GarbageDistrictViewHolder.this.app.getString(R.string.general_error) + " " + GarbageDistrictViewHolder.this.app.getString(R.string.general_error_try_later),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Responses.SuccessResponse response) {
                                // Returning here while paused also skips the cache write, even
                                // though the server accepted the removal.
                                if (GarbageDistrictViewHolder.this.app.getMainActivity().isPaused()) {
                                    return;
                                }
                                try {
                                    // Expects {"data":{"reminder":[...]}}; if a key is missing,
                                    // the catch below skips both the cache write and the toast,
                                    // and the row stays removed.
                                    JSONObject data = response.getJson().getJSONObject("data");
                                    JSONArray reminders = data.getJSONArray("reminder");
                                    DiskCache diskCache = DiskCache.getInstance(GarbageDistrictViewHolder.this.app.getConfig(), GarbageDistrictViewHolder.this.app);
                                    // For module "abc" and district 7, the key is
                                    // "garbage_district_reminder_abc_7", and the array's JSON text
                                    // is stored as bytes in the platform default charset.
                                    diskCache.put(CACHE_PREFIX + "_" + this.getReminder().getModuleId() + "_" + this.getReminder().getDistrictId(), "json", reminders.toString().getBytes());

                                    Toast.makeText(GarbageDistrictViewHolder.this.app,
                                            GarbageDistrictViewHolder.this.app.getString(R.string.service_garbage_district_schedule_success_unsubscribed_toast_title),
                                            Toast.LENGTH_SHORT).show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Read before removeItem, while the row above is still at position-1.
                        request.setPreviousReminder(GarbageDistrictViewHolder.this.adapter.getItem(request.getPosition()-1));
                        // removeItem's boolean becomes the inserted flag, which the failure
                        // handlers read as "the row above was removed too".
                        request.setInserted(GarbageDistrictViewHolder.this.adapter.removeItem(GarbageDistrictViewHolder.this.reminder));
                        // Sent only after the list has already been changed, so the callbacks
                        // either confirm or undo that change.
                        GarbageDistrictViewHolder.this.app.getConfig().getClient().send(request);
                    }
                })
                .setNegativeButton(R.string.alert_abort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves the list and the server untouched.
                        dialog.cancel();
                    }
                }).show();
    }
}
