/*
 * Wraps one JSON entry of the PDF list with the list-wide sharing flag; getters read title, type
 * and value with optString, so missing keys give empty strings, while json is null for the
 * placeholder row and is the meta object for the header row.
 */
package de.galdebex.app.android.apptitan.app.modules.pdf.model;

import org.json.JSONObject;

public class PdfItem {
    private JSONObject json;
    private boolean shareable;

    public PdfItem(JSONObject json, boolean shareable) {
        this.json = json;
        this.shareable = shareable;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getValue() {
        return json.optString("value");
    }

    public boolean getShareable() {
        return shareable;
    }
}
