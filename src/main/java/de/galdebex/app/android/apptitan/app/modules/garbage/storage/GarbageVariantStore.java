/*
 * Persists a module's variant list as JSON under the key "garbage_module_variant_" plus the module
 * id, and reads it back as a map from variant id to title. Writing goes through DiskCache and
 * reading through JsonFileCache, both using the same key.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.storage;

import android.util.Log;

import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageVariantStore {

    private TitanApp app;
    private JsonFileCache cache;
    private static String cachePrefix = "garbage_module_variant";

    public GarbageVariantStore() {
        app = TitanApp.getInstance();
        cache = new JsonFileCache();
    }

    /**
     * Returns an empty map when nothing is cached. Entries lacking an integer "id" or a "title"
     * are skipped, and a repeated id keeps the title seen last.
     */
    public Map<Integer, String> getVariantTitles(String moduleId) {
        HashMap<Integer, String> titles = new HashMap<Integer, String>();
        String fileKey = cachePrefix+"_"+moduleId;
        JSONArray jsonArray = cache.readJsonArray(fileKey);

        if (jsonArray == null) {
            return titles;
        }

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                String title = jsonObject.getString("title");
                titles.put(id, title);

            } catch (JSONException ignored) { }
        }
        Log.d("GarbageHandler", "");
        return titles;
    }

    public void saveVariants(String moduleId, JSONArray variants) {

        // getBytes() encodes the JSON text with the platform default charset.
        String fileKey = cachePrefix+"_"+moduleId;
        // Overwrites any earlier variants stored for the same module.
        DiskCache.getInstance(app.getConfig(), app).put(fileKey, "json", variants.toString().getBytes());
    }
}
