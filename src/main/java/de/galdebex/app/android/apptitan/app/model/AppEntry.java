package de.galdebex.app.android.apptitan.app.model;

import de.galdebex.app.android.apptitan.app.common.PageType;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to contain an AppEntry of a navigation object with a module type,
 * where all settings affecting the display as well as the raw JSON object for
 * further processing by the module are stored.
 *
 * @see PageType
 */
public class AppEntry implements Serializable
{
    /* pageType: module type */
    private PageType module;

    /* true only for the generated "more" tab that lists the modules beyond
     * the tab bar */
    private boolean moreTab;

    /* raw JSON object of the currently accessed module containing all data;
     * JSONObject is not Serializable, so it is written as its JSON text */
    private transient JSONObject json;

    /**
     * Creates a new AppEntry for a Navigation item and defines the module type
     * to be accessed from inside this entry.
     *
     * @param json raw JSON object containing all page data
     * @param type module type of page
     * @param moreTab true for the generated "more" tab, false for a module
     */
    public AppEntry(JSONObject json, PageType type, boolean moreTab)
    {
        // The module type and more-tab flag are fixed here, while the JSON is kept by reference, so
        // title, icon, uuid and meta are read from it on every call.
        this.module = type;
        this.moreTab = moreTab;
        this.json = json;
    }

    /**
     * Returns the raw data JSON object of the current module.
     *
     * @return JSONObject page data
     * @see JSONObject
     */
    public JSONObject getJson()
    {
        return json;
    }

    /**
     * Returns the title of the entry from the JSON object's data field 'title'
     *
     * @return String page title
     */
    public String getTitle()
    {
        // optString returns a default instead of throwing when "title" is missing, so entries
        // without a title still render.
        return json.optString("title");
    }

    /**
     * Returns the icon that represents the entry from the JSON object's data field 'icon'.
     *
     * @return int icon
     */
    public int getIcon()
    {
        // A missing or non-numeric "icon" field yields 0.
        return json.optInt("icon");
    }

    /**
     * Returns the UUID of the entry from the JSON object's data field 'uuid'.
     *
     * @return String uuid
     */
    public String getUuid()
    {
        return json.optString("uuid");
    }

    /**
     * Returns the page's meta data.
     *
     * @return JSONObject meta data
     * @see JSONObject
     */
    public JSONObject getMeta()
    {
        // Returns null when "meta" is absent or is not an object, so callers must check the
        // result.
        return json.optJSONObject("meta");
    }

    /**
     * Returns the page type for this entry.
     *
     * @return module page type
     * @see PageType
     */
    public PageType getModule()
    {
        return this.module;
    }

    /**
     * Returns whether this entry is the generated "more" tab.
     *
     * @return true for the "more" tab, false for a module
     */
    public boolean isMoreTab()
    {
        return moreTab;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        try {
            json = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
