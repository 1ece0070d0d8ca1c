/*
 * Reads a cached JSON file by uuid from the shared DiskCache and returns it as an org.json value.
 * findJsonFile resolves the cache file only if the cache reports an entry with the "json"
 * extension. Each read method parses the file with json-simple, checks the top-level type by
 * casting, and re-serializes the result into org.json. Every failure, whether the file is missing,
 * unreadable, malformed or of the wrong top-level type, ends in null.
 */
package de.galdebex.app.android.apptitan.app.data;

import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Lesen von JSON-Dateien aus dem Cache
 */
public class JsonFileCache {

    private DiskCache fileStore;

    public JsonFileCache() {
        final TitanApp app = TitanApp.getInstance();
        this.fileStore = DiskCache.getInstance(app.getConfig(), app);
    }

    /**
     * Returns null rather than a path when the cache holds no "json" entry for the uuid, so
     * callers never open a file that is absent.
     */
    private File findJsonFile(String fileUuid) {
        if(fileStore.contains(fileUuid, "json")) {
            return fileStore.getCacheFile(fileUuid, "json");
        }

        return null;
    }

    public JSONArray readJsonArray(String fileUuid) {
        File jsonFile = findJsonFile(fileUuid);
        if(jsonFile == null) {
            return null;
        }

        try {
            Object obj = new JSONParser().parse(new FileReader(jsonFile));
            // A file whose top level is an object fails this cast and returns null, as does any
            // parse or I/O error.
            org.json.simple.JSONArray parsedArray = (org.json.simple.JSONArray) obj;
            return new JSONArray(parsedArray.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }
        return null;
    }

    public JSONObject readJsonObject(String fileUuid) {
        File jsonFile = findJsonFile(fileUuid);
        if(jsonFile == null) {
            return null;
        }

        try {
            Object obj = new JSONParser().parse(new FileReader(jsonFile));
            // A top-level array fails this cast; AppConfig relies on the null result here to
            // detect a missing or unusable "config" file.
            org.json.simple.JSONObject o = (org.json.simple.JSONObject) obj;
            return new JSONObject(o.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }
        return null;
    }

}
