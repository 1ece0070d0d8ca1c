/*
 * Wraps the JSON of one media item, reading its "src" on demand, and carries a sharing flag
 * supplied by the caller at construction.
 */
package de.galdebex.app.android.apptitan.app.modules.content.model;

import org.json.JSONObject;

/**
 * Data object which wraps the JSON of a media item.
 */
public class MediaItem
{

    private JSONObject json;

    private boolean sharingAllowed;

    public MediaItem(JSONObject json, boolean sharingAllowed)
    {
        this.json = json;
        this.sharingAllowed = sharingAllowed;
    }

    public JSONObject getJson()
    {
        return json;
    }

    /**
     * optString yields an empty string rather than null when "src" is absent.
     */
    public String getSrc()
    {
        return json.optString("src");
    }

    public boolean isSharingAllowed()
    {
        return sharingAllowed;
    }

}
