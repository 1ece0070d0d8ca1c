/*
 * Wraps the JSON of one content card and reads its title, description and image source on demand;
 * whether sharing is allowed is fixed by the caller at construction rather than read from the
 * JSON.
 */
package de.galdebex.app.android.apptitan.app.modules.content.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data object which wraps the JSON of a content card.
 */
public class ContentCard
{

    private JSONObject json;

    private boolean sharingAllowed;

    public ContentCard(JSONObject json, boolean sharingAllowed)
    {
        this.json = json;
        this.sharingAllowed = sharingAllowed;
    }

    public JSONObject getJson()
    {
        return json;
    }

    public String getTitle()
    {
        return json.optString("title");
    }

    /**
     * Picks the last entry of the "images" array, so with three images the third one's "src" is
     * returned; null means the array is missing or empty.
     */
    public String getImageSrc()
    {
        JSONArray images = json.optJSONArray("images");
        if (images != null && images.length() > 0)
        {
            JSONObject image = images.optJSONObject(images.length() - 1);
            return image.optString("src");
        }
        return null;
    }

    public String getDescription()
    {
        return json.optString("description");
    }

    public boolean isSharingAllowed()
    {
        return sharingAllowed;
    }

}
