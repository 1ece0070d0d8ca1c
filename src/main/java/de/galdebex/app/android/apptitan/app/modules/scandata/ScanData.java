/*
 * Wraps one JSON object together with a caller-given index and exposes named keys through typed
 * getters. Each getter uses the org.json opt accessors with a fallback, or catches JSONException,
 * so a missing key does not raise a JSONException to the caller. Most text getters also pass the
 * value through TitanApp.isValidString.
 */
package de.galdebex.app.android.apptitan.app.modules.scandata;

import de.galdebex.app.android.apptitan.app.TitanApp;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view over one point of interest's JSON object. Every getter reads the object again, so later
 * changes to it show through. Text fields that fail TitanApp.isValidString are returned as null,
 * not as an empty or placeholder value.
 */
public class ScanData {

    /**
     * The app singleton is fetched once per instance and used for the isValidString checks.
     */
    private TitanApp titanApp = TitanApp.getInstance();
    private JSONObject json;
    /**
     * Stored as given and only returned by getIndex; nothing in this class reads it.
     */
    private int index;

    public ScanData(JSONObject json, int index) {
        this.json = json;
        this.index = index;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        // With no fallback argument, optString returns an empty string for a missing key, and the
        // value is not passed through isValidString.
        return json.optString("title");
    }

    public String getDescription() {
        // Unlike most other text getters, this returns the raw value and falls back to null only
        // when the key is missing.
        return json.optString("description", null);
    }

    public String getTags() {
        String tags = json.optString("tags", null);
        return titanApp.isValidString(tags) ? tags : null;
    }

    public boolean isHighlighted() {
        // optBoolean also accepts the strings "true" and "false"; a missing key gives false.
        return json.optBoolean("highlighted", false);
    }

    /**
     * Falls back to "general_category" when "category" is missing or is not an object, or when its
     * title fails isValidString. The result is XML-unescaped, so "A &amp; B" becomes "A & B".
     */
    public String getCategoryTitle() {
        String name = null;
        // getJSONObject throws when the key is absent or is not an object, and that is how those
        // cases reach the catch.
        try {
            name = json.getJSONObject("category").optString("title", null);
            name = titanApp.isValidString(name) ? name : "general_category";
        } catch (JSONException e)
        {
            name = "general_category";
        }

        return StringEscapeUtils.unescapeXml(name);
    }

    public String getStreet() {
        String address = json.optString("street", null);
        // Same check as the other getters, but made through a fresh TitanApp.getInstance call
        // instead of the field.
        return TitanApp.getInstance().isValidString(address) ? address : null;
    }

    public String getZipCode() {
        String zipCode = json.optString("zip_code", null);
        return titanApp.isValidString(zipCode) ? zipCode : null;
    }

    public String getCity() {
        String city = json.optString("city", null);
        return titanApp.isValidString(city) ? city : null;
    }

    public String getCountry() {
        String country = json.optString("country", null);
        return titanApp.isValidString(country) ? country : null;
    }

    public String getTelephone() {
        String telephone = json.optString("telephone", null);
        return titanApp.isValidString(telephone) ? telephone : null;
    }

    public String getTelefax() {
        String telefax = json.optString("telefax", null);
        return titanApp.isValidString(telefax) ? telefax : null;
    }

    public String getMobile() {
        String mobile = json.optString("mobile", null);
        return titanApp.isValidString(mobile) ? mobile : null;
    }

    public String getEmail() {
        String email = json.optString("email", null);
        return titanApp.isValidString(email) ? email : null;
    }

    public String getLink() {
        String link = json.optString("link", null);
        return titanApp.isValidString(link) ? link : null;
    }

    public boolean isHideMap() {
        return json.optBoolean("hide_map", false);
    }

    public double getLat() {
        // Returns -1 when lat is missing or not numeric; getLng uses the same fallback.
        return json.optDouble("lat", -1);
    }

    public double getLng() {
        return json.optDouble("lng", -1);
    }

    public String getLinkFirstTitle() {
        String linkTitle = json.optString("link_first_title", null);
        return titanApp.isValidString(linkTitle) ? linkTitle : null;
    }

    public String getLinkFirstDescription() {
        String linkDescription = json.optString("link_first_description", null);
        return titanApp.isValidString(linkDescription) ? linkDescription : null;
    }

    public String getLinkSecondTitle() {
        String linkTitle = json.optString("link_second_title", null);
        return titanApp.isValidString(linkTitle) ? linkTitle : null;
    }

    public String getLinkSecondDescription() {
        String linkDescription = json.optString("link_second_description", null);
        return titanApp.isValidString(linkDescription) ? linkDescription : null;
    }

    public String getLinkThirdTitle() {
        String linkTitle = json.optString("link_third_title", null);
        return titanApp.isValidString(linkTitle) ? linkTitle : null;
    }

    public String getLinkThirdDescription() {
        String linkDescription = json.optString("link_third_description", null);
        return titanApp.isValidString(linkDescription) ? linkDescription : null;
    }

    public String getFileSrc() {
        try {
            // A missing "file", a "file" that is not an object or a missing "src" each throw
            // JSONException, which yields null.
            return json.getJSONObject("file").getString("src");
        } catch (JSONException e)
        {
            return null;
        }
    }

}
