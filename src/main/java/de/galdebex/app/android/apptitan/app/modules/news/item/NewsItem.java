/*
 * Read-only view of one news entry's JSON together with a caller-given index. String getters
 * return null, not "", for missing keys.
 */
package de.galdebex.app.android.apptitan.app.modules.news.item;

import org.json.JSONObject;

public class NewsItem {
    private JSONObject json;
    private int index;

    public NewsItem(JSONObject json, int index) {
        this.json = json;
        this.index = index;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public int getIndex() {
        return this.index;
    }

    public String getTitle() {
        return this.json.optString("title", null);
    }

    public String getDescription() {
        return this.json.optString("description", null);
    }

    public String getLink() {
        return this.json.optString("link", null);
    }

    public String getCategoryTitle() {
        JSONObject mCategory = this.json.optJSONObject("category");
        // An absent or non-object category gives this fixed string. A category without a title
        // gives null.
        if (mCategory == null) return "general_category";
        return mCategory.optString("title", null);
    }
}
