/*
 * Describes a call that unsubscribes one reminder, with a body built from that Reminder's district
 * id, variant id and module id. It also carries the undo state for an optimistic list removal: the
 * reminder's former position, the row that sat above it, and whether that row was removed too.
 * GarbageDistrictViewHolder sets these before sending and reads them in its overriding error
 * handlers to put the rows back. The base callbacks only log.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.request;

import android.util.Log;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model.Reminder;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveReminderRequest extends BaseRequest {

    private static String TAG = "GarbageReminderAdd";
    private String path = "/api/v1.0/mobile/appadmin/garbage/RemoveReminder.json";
    private TitanApp app;
    private JSONObject params;
    /**
     * The row that sat at position-1 when the request was made; it is reinserted there on failure
     * when inserted is true.
     */
    private Reminder previousReminder;
    private Reminder reminder;
    /**
     * The reminder's index in the adapter before removal, fixed at construction.
     */
    private int position;
    /**
     * Holds what adapter.removeItem returned; when true, the failure handlers reinsert
     * previousReminder as well as the reminder.
     */
    private boolean inserted;

    public RemoveReminderRequest(TitanApp app,
                               Reminder reminder,
                                 int position) {
        this.app = app;
        this.reminder = reminder;
        this.position = position;

        this.params = new JSONObject();
        try {
            // Body example: district 7, variant 3, module "x" gives
            // {"district_id":7,"variant_id":3,"id":"x"}.
            this.params.put("district_id", reminder.getDistrictId());
            this.params.put("variant_id", reminder.getVariantId());
            this.params.put("id", reminder.getModuleId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl() {
        return this.path;
    }

    @Override
    public void onError(Responses.NetworkFailure error) {
        Log.d(TAG, "");
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        Log.d(TAG, "");
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.d(TAG, "");
    }

    public void setPreviousReminder(Reminder previousReminder) {
        this.previousReminder = previousReminder;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    @Override
    public JSONObject getBody() {
        return this.params;
    }

    @Override
    public String getName() {
        return TAG;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public int getPosition() {
        return position;
    }

    public boolean isInserted() {
        return inserted;
    }

    public Reminder getPreviousReminder() {
        return previousReminder;
    }
}
