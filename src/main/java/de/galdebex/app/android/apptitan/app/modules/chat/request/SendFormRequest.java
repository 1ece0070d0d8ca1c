/*
 * Describes a chat reply sent as a FileRequest to the Reply endpoint. The constructor builds a
 * JSON body holding the room id, an attachment compression flag and the message text nested under
 * "data", and puts an optional file into the map returned by getFiles under the part name "media".
 * Success is logged, network errors show a toast and other failures are logged.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.request;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import de.galdebex.android.lunamas.request.FileRequest;
import de.galdebex.android.lunamas.response.Responses;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFormRequest extends FileRequest {

    private String url = "/api/v1.0/mobile/appadmin/chat/Reply.json";
    private JSONObject body;
    /**
     * Maps a part name to its file and holds at most the one "media" entry.
     */
    private HashMap<String, File> files;
    private Context context;
    
    
    public SendFormRequest(Context context, String room_id, String message, File file, boolean compress) {
        this.context = context;
        
        JSONObject body = new JSONObject();
        JSONObject postData = new JSONObject();
        this.files = new HashMap<>();

        try {
            body.put("id", room_id);
            body.put("attachmentCompression", compress);
            postData.put("message", message);
            // With a null file the map stays empty.
            if(file != null)
                this.files.put("media", file);
            // data is attached after the other keys, so a JSONException from any earlier put skips
            // it and leaves the body partly filled.
            body.put("data", postData);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        this.body = body;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public JSONObject getBody() {
        return this.body;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public HashMap<String, File> getFiles() {
        // files is always assigned in the constructor, so this returns the map, which is empty
        // when no file was given.
        if(this.files != null)
            return this.files;
        return null;
    }

    @Override
    public void onSuccess(Responses.SuccessResponse response) {
        Log.w("FormSubmitRequest", "Success");
    }

    @Override
    public void onError(Responses.NetworkFailure failure) {
        // Network failures show a long toast with the fixed text "onError", using the context
        // passed to the constructor.
        Toast.makeText(this.context, "onError", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFail(Responses.FailureResponse failure) {
        // Other failures are logged at error level with their message.
        Log.e("FormSubmitRequest", "response: " + failure.getMessage());
    }
}
