/*
 * Uploads a JSON body together with files as a multipart form on a background AsyncTask and
 * reports the parsed JSON reply to Volley-style listeners. send passes the constructor's fields to
 * a new UploadTask and starts it. doInBackground builds the data field the same way the Volley
 * data request does: encrypted when caching is on, then URL-encoded plain text in debug mode or
 * Base64 otherwise. It appends one part per file and posts through MultipartUploader with the
 * token read from the body. onPostExecute then calls the error listener with a ParseError when the
 * body or result is null, and the success listener otherwise.
 */
package de.galdebex.android.lunamas.request;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Response;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.request.multipart.FormPart;
import de.galdebex.android.lunamas.request.multipart.MultipartUploader;
import de.galdebex.android.lunamas.response.JsonResponse;
import de.galdebex.android.lunamas.util.CryptUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CryptedJsonFileRequest {

    private LunaMasApplication settings;
    private Response.ErrorListener errorListener;
    private Response.Listener<JsonResponse> listener;
    private JSONObject body;
    private Map<String, File> files;
    private String url;

    public CryptedJsonFileRequest(String url, JSONObject jsonRequest,
                               Response.ErrorListener errorListener, Response.Listener<JsonResponse> listener, LunaMasApplication settings, Map<String, File> files)
    {
        this.settings = settings;
        this.errorListener = errorListener;
        this.listener = listener;
        this.body = jsonRequest;
        this.files = files;
        this.url = url;
    }

    /**
     * Each call starts a new task, so calling it twice uploads twice; AsyncTask requires execute
     * to be called on the main thread.
     */
    public void send()
    {
        UploadTask t = new UploadTask(url, body, errorListener, listener, settings, files);
        t.execute();
    }

    private class UploadTask extends AsyncTask<Void, Void, JsonResponse>
    {
        private LunaMasApplication settings;
        private Response.ErrorListener errorListener;
        private Response.Listener<JsonResponse> listener;
        private JSONObject body;
        private Map<String, File> files;
        private String url;

        public UploadTask(String url, JSONObject jsonRequest, Response.ErrorListener errorListener,
                          Response.Listener<JsonResponse> listener, LunaMasApplication settings, Map<String, File> files)
        {
            this.settings = settings;
            this.errorListener = errorListener;
            this.listener = listener;
            this.body = jsonRequest;
            this.files = files;
            this.url = url;
        }

        @Override
        protected JsonResponse doInBackground(Void... voids) {
            // Starts empty; a failed upload below returns null instead, which onPostExecute hands
            // to the error listener.
            JSONObject jobj = new JSONObject();
            List<FormPart> form = new ArrayList<FormPart>();

            byte[] encBody = body.toString().getBytes();
            if(settings.isCacheEnabled())
            {
                encBody = CryptUtil.encrypt(settings.getSecret(), body.toString());
            }

            // If encrypt returns null, no data part is added and the upload goes ahead with the
            // file parts only.
            if(encBody != null)
            {
                if(settings.isDebugMode())
                {
                    try {
                        FormPart reqData = new FormPart("data", URLEncoder.encode(body.toString(), "utf-8"));
                        form.add(reqData);

                    } catch (UnsupportedEncodingException e) {
                        // A failed URL encoding only prints the stack trace, and the upload
                        // continues without a data part.
                        e.printStackTrace();
                    }
                }
                else
                {
                    String base64EncodedValue = Base64.encodeToString(encBody, Base64.DEFAULT);
                    FormPart reqData = new FormPart("data", base64EncodedValue);
                    form.add(reqData);
                }
            }

            // files must not be null: this loop runs outside the try below, so a null map is not
            // turned into an error-listener call; part order follows the map's iteration order.
            for(Map.Entry<String, File> e : files.entrySet())
            {
                String fieldname = e.getKey();
                File f = e.getValue();
                // The two-argument constructor tags each file part as application/octet-stream.
                FormPart part = new FormPart(fieldname, f);
                form.add(part);
            }

            try {
                MultipartUploader uploader = new MultipartUploader(form);
                // body must contain appheader.apptoken. If it is missing, the JSONException is
                // caught below, nothing is sent, and the error listener is called.
                String appToken = body.getJSONObject("appheader").getString("apptoken");
                String result = uploader.sendPostRequest(url, settings, appToken);

                // A reply that is not valid JSON throws here and, like any other upload failure,
                // ends in a null result.
                jobj = new JSONObject(result);
            } catch (Exception e) {
                Log.e("CryptedJsonFileRequest", "sendPostRequest", e);
                return null;
            }

            return new JsonResponse(jobj);
        }

        @Override
        protected void onPostExecute(JsonResponse resp) {
            super.onPostExecute(resp);
            // A null resp stands for any failure caught in doInBackground; the listener gets a
            // generic ParseError, and the real cause is only logged.
            if(body == null || resp == null)
            {
                errorListener.onErrorResponse(new ParseError());
            }
            else
            {
                listener.onResponse(resp);
            }
        }

    }

}
