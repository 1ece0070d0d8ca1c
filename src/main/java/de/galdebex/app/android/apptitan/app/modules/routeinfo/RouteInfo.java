/*
 * Holds a route info's title, description and detail object from a config JSON. The two strings
 * are XML-unescaped each time they are read, so the stored values keep their escaped form.
 */
package de.galdebex.app.android.apptitan.app.modules.routeinfo;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Holds the title, the description and the detail configuration read from a JSON object.
 */
public class RouteInfo {
    private String title;
    private String description;
    private JSONObject detail;

    public RouteInfo(JSONObject config) {
        // title falls back to null and description to an empty string when the key is missing;
        // unescapeXml passes null through unchanged.
        title = config.optString("title", null);
        description = config.optString("description");
        detail = config.optJSONObject("detail");
    }

    public String getTitle() {
        return StringEscapeUtils.unescapeXml(title);
    }

    public String getDescription() {
        return StringEscapeUtils.unescapeXml(description);
    }

    public JSONObject getDetail() {
        return detail;
    }
}
