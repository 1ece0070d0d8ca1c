package de.galdebex.app.android.apptitan.app.modules.form.request;

import android.content.Context;
import android.util.Log;

import de.galdebex.android.lunamas.request.FileRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form Submit Request
 * <p/>
 * Request for uploading the form data
 *
 */
public class FormSubmitRequest extends FileRequest {
    private JSONObject body;
    private HashMap<String, File> files;
    private Context context;
    private HashMap<String, File> pendingFiles;
    private String url = "/api/v1.0/mobile/appadmin/form/Submit.json";

    /**
     * The body holds "id", "attachmentCompression" and "data"; media files go into files instead
     * of data.
     */
    public FormSubmitRequest(ArrayList<FormField> items, Context context, String detailUuid, boolean isAttachmentCompressionActive) {

        this.files = new HashMap<String, File>();
        this.context = context;

        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        this.pendingFiles = new HashMap<String, File>();

        try {
            body.put("id", detailUuid);
            body.put("attachmentCompression", isAttachmentCompressionActive);

            for (FormField item : items) {
                // getName and getLabel below read the row's JSON, so the submit row and a row
                // without JSON (null type) must be skipped first.
                if (item.getType() == null || item.getType().equals("submit")) continue;

                // in case the name attribute is undefined,
                // we fall back to the lowercase label
                String key;
                // Two fields resolving to the same key overwrite each other, in data and in files
                // alike.
                if (item.getName() == null || item.getName().equals(""))
                    key = item.getLabel().toLowerCase();
                else
                    key = item.getName();

                if (item.getType().equals("media")) {
                    // A media field without a file is left out entirely.
                    if (item.getFile() != null)
                        files.put(key, item.getFile());

                } else if (item.getType().equals("checkbox")) {
                    // Any other checkbox value, the initial empty one included, puts no entry in
                    // data.
                    if (item.getValue().equals("true"))
                        data.put(key, true);
                    else if (item.getValue().equals("false"))
                        data.put(key, false);
                } else {
                    data.put(key, item.getValue());
                }
            }

            body.put("data", data);
        } catch (JSONException e) {
            // On a JSONException the partly filled body is still used and may lack "data".
            e.printStackTrace();
        }

        this.body = body;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void onError(Responses.NetworkFailure error) {
        Log.d("FormSubmitRequest", "response: " + error.getJson());
    }

    @Override
    public void onFail(Responses.FailureResponse response) {
        Log.d("FormSubmitRequest", "response: " + response.getMessage());
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.d("FormSubmitRequest", "Success");
    }

    @Override
    public JSONObject getBody() {
        return this.body;
    }

    @Override
    public HashMap<String, File> getFiles() {
        // Never returns null.
        if (files == null) this.files = new HashMap<String, File>();
        return files;
    }

}
