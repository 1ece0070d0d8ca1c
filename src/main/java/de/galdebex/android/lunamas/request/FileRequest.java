/*
 * Describes a file-upload request on top of BaseRequest: its callbacks log under their own tag,
 * and getFiles creates the field-name-to-file map on demand so callers can add files to it
 * directly.
 */
package de.galdebex.android.lunamas.request;

import android.util.Log;

import de.galdebex.android.lunamas.response.Responses;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class FileRequest extends BaseRequest {

    private String url;
    private HashMap<String, File> files;
    private JSONObject body;

    public String getUrl() {
        return url;
    }

    public void onError(Responses.NetworkFailure failure) {
        Log.e("LunaMASFileRequest", "LunaMASFileRequest error");
    }

    public void onFail(Responses.FailureResponse failure) {
        Log.e("LunaMASFileRequest", "LunaMASFileRequest fail");
    }

    public void onSuccess(Responses.SuccessResponse success) {
        Log.d("LunaMASFileRequest", "LunaMASFileRequest success");
    }

    public JSONObject getBody() {
        return body;
    }

    public String getName() {
        return "PingRequest";
    }

    /**
     * Creates the map on the first call and returns that same instance afterwards, so entries a
     * caller adds stay in the request; it never returns null.
     */
    public HashMap<String, File> getFiles() {
        if(files == null){
            files = new HashMap<String, File>();
        }
        return files;
    }

}
