/*
 * Wraps one news entry's JSON object and reads its fields on demand; each String getter uses
 * optString, so a missing key yields an empty string rather than null.
 */
package de.galdebex.app.android.apptitan.app.modules.news.model;

import org.json.JSONObject;

public class NewsItem {

    private JSONObject json;

    public NewsItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public JSONObject getPubDate() {
        return json.optJSONObject("pub_date");
    }

    public String getUuid() {
        return json.optString("uuid");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /**
     * Returns null only when there is no "file" object; with one present but no "string_id", the
     * result is an empty string.
     */
    public String getFileId() {
        JSONObject fileObject = json.optJSONObject("file");
        if (fileObject != null) {
            return fileObject.optString("string_id");
        }
        return null;
    }
}
