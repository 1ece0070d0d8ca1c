package de.galdebex.app.android.apptitan.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.database.ModuleUpdatedAt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread to get dynamic content for specified $fileUuid from server by given $url,
 * so loading the content not affects the workings of main UI thread.
 *
 * It retrieves new response from remote resource after at least 15 minutes passed.
 *
 */

public class JsonDownloader extends AsyncTask<String, Void, Void> {
    private Date requestTime;
    private Context context;
    private ModuleUpdatedAt moduleUpdate;
    private TitanApp app;

    private HashMap<String,String> headers = null;
    private String fileUuid = "";
    private InputStream is = null;
    private String content = "";
    private boolean force = false;

    private JSONArray parsedArray;

    public ResultListener listener = null;
    private MainActivity activity;

    /**
     * The main activity is read here, so it must exist when the task is constructed.
     */
    public JsonDownloader(Context context, String fileUuid, boolean force){
        this.context = context;
        this.fileUuid = fileUuid;
        this.force = force;

        app = TitanApp.getInstance();
        activity = app.getMainActivity();
        PackageInfo pinfo = null;
        try {
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty version is sent when the package info cannot be read.
        String version_name = pinfo != null ? pinfo.versionName : "";

        headers = new HashMap<>();
        headers.put("X-LunaMAS-App-Version", version_name);
        headers.put("X-LunaMAS-Device-GUID", "00000000-0000-0000-0000-000000000000");
        headers.put("X-LunaMAS-Device-Platform", "android");
        headers.put("X-LunaMAS-Core-Version", "2.3.20");
    }

    /**
     * Checks if an update on remote resource is necessary.
     *
     * @return true if current cache is at least 15 minutes old, false if it is not
     */
    private boolean needsUpdate(){
        // With no stored row, no update is signalled; doInBackground creates the row and forces
        // the download instead.
        if(moduleUpdate != null){
            Date updatedAt = moduleUpdate.getLastUpdate();
            if(updatedAt == null){
                return true;
            }else{
                Calendar limit = Calendar.getInstance();
                limit.setTime(requestTime);
                limit.add(Calendar.MINUTE, -15);
                Date threshold = limit.getTime(); //our limit to the past for updates with threshold in minutes
                int comparison = updatedAt.compareTo(threshold);
                // An update is due when the last update is 15 or more minutes before requestTime,
                // the exact boundary included.
                return updatedAt.before(threshold) || comparison == 0;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The handler targets the main looper so the toasts run on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        try {
            // The literal "null" counts as missing, just like null or empty.
            if(fileUuid == null || fileUuid.equals("") || fileUuid.equals("null")) return null;
            if(params[0] == null || params[0].equals("") || params[0].equals("null")) return null;
            String url = params[0];
            // Only urls matching WEB_URL are fetched; others end with empty content.
            if(!Patterns.WEB_URL.matcher(url).matches()){
                return null;
            }
            /* this checks the current time and fileuuid for if a request needs to be executed or the cache is still "hot" */
            requestTime = Calendar.getInstance().getTime();
            /* check if we have an entry in the database */
            moduleUpdate = Select.from(ModuleUpdatedAt.class).where(Condition.prop("fileuuid").eq(this.fileUuid)).first();

            // The first request for a uuid stores a row without a stamp and forces the download;
            // the row is stamped below only once the download succeeded.
            if(moduleUpdate == null){
                ModuleUpdatedAt entry = new ModuleUpdatedAt();
                entry.setFileUuid(fileUuid);
                entry.setLastUpdate(null);
                SugarRecord.save(entry);
                moduleUpdate = entry;
                force = true; //refresh cache if we have no entries for this
            }
            // This is the same as force || needsUpdate().
            if(!this.force ? needsUpdate() : this.force){
                URL getUrl = new URL(url);
                URLConnection conn = getUrl.openConnection();

                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                is = conn.getInputStream();
            }else{
                // The cache is still fresh, so nothing is read; content stays empty and
                // deliverResult reports null to both callbacks.
                return null;
            }
        }catch (UnsupportedEncodingException e) {
            Log.d("EncodingException", e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.module_update_fail, Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        } catch (IllegalStateException e){
            Log.d("IllegalStateException", e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.module_update_fail, Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("IOException", e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.module_update_fail, Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
        //Read result from network, usually this is at last the JSON data
        try{
            // The body is decoded as UTF-8, and each line gets its "\n" back.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            is.close();
            content = sb.toString();
            // The timestamp moves only after the whole body was read, so a failed read leaves the
            // old stamp and the next run retries.
            if(moduleUpdate != null){
                //update our entry only on success
                moduleUpdate.setLastUpdate(requestTime);
                SugarRecord.update(moduleUpdate);
            }
        }
        catch(Exception e){
            Log.d("StringBuilding", "Error converting result "+e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.module_update_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute runs on the UI thread, so the listener is called there.
        deliverResult(result);
    }

    /**
     * Returns either a JSON array or JSON Object, or a null value.
     */
    public interface ResultListener{
        /**
         * Is called when the request was successful and returns the retrieved server response in JSONArray format
         * @param result the JSON data
         */
        void onArrayResult(JSONArray result);

        /**
         * Is called when the request was successful and returns the retrieved server response in JSONObject format
         * @param result the JSON data
         */
        void onObjectResult(JSONObject result);
    }

    /**
     * Delivers the data or null to the listener.
     */
    protected void deliverResult(Void result){
        DiskCache cache = DiskCache.getInstance(app.getConfig(), context);

        // Empty content calls both callbacks with null; listener must be set before execution.
        if(!app.isValidString(content)){
            listener.onArrayResult(null); listener.onObjectResult(null); return;
        }
        //override old cache entry with new changes
        if(cache.contains(fileUuid, "json")){
            File old = cache.getFilesFile(fileUuid, "json");
            if(old != null) old.delete();
        }
        // The body is cached before parsing, so content that fails to parse is stored too.
        cache.put(fileUuid, "json", content.getBytes());

        //check if we have an array
        try{
            // Array parsing is tried first and object parsing second; exactly one callback fires
            // on success, and both get null if neither parse works.
            parsedArray = new JSONArray(content);
            listener.onArrayResult(parsedArray);
        }catch (JSONException ex){
            try{
                //or an object as result
                JSONObject parsedObject = new JSONObject(content);
                listener.onObjectResult(parsedObject);
            }
            catch(JSONException e_inner){
                Log.d("JsonFromUrlDownloader", "JsonException  - could neither parse result to JSONArray nor to JSONObject");
                listener.onArrayResult(null); listener.onObjectResult(null); return;
            }
        }
    }

}
