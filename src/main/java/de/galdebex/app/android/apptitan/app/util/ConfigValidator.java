/*
 * Checks parsed JSON configuration for required keys before the app relies on it, returning false
 * at the first missing item rather than throwing. A styles config needs both top-level sections,
 * and a tab needs non-empty title, icon, uuid and type strings plus one more key chosen by its
 * page type.
 */
package de.galdebex.app.android.apptitan.app.util;

import org.json.JSONObject;

import de.galdebex.app.android.apptitan.app.common.PageType;

public class ConfigValidator {

    public ConfigValidator() {
    }

    public boolean isValidStylesConfig(JSONObject config) {
        if (!config.has("styles")) {
            return false;
        }
        if (!config.has("tabs")) {
            return false;
        }

        return true;
    }

    /**
     * A null page type fails before the tab is read at all.
     */
    public boolean isValidTab(JSONObject tab, PageType type) {
        if (type == null) return false;
        if (!tab.has("title")) return false;
        if (tab.optString("title").equals("")) return false;
        if (!tab.has("icon")) return false;
        if (tab.optString("icon").equals("")) return false;
        if (!tab.has("uuid")) return false;
        if (tab.optString("uuid").equals("")) return false;
        if (!tab.has("type")) return false;
        if (tab.optString("type").equals("")) return false;

        // MENU tabs need "children" and the listed content types need "parameter"; any type not
        // named here passes on the common keys alone.
        switch (type) {
            case MENU:
                if (!tab.has("children")) return false;
                break;
            case POI:
            case GALLERY:
            case WEB:
            case REMOTE_UI:
            case NEWS:
            case CONTACT:
            case EVENT:
            case FORM:
            case TWITTER:
            case HTML_VIEW:
            case CHAT:
            case PDF:
            case ROUTE:
            case WEATHER:
            case LEGAL:
            case FAQ:
            case QRCODE:
            case VOUCHER:
                // Only presence is checked, so an empty parameter value still passes.
                if (!tab.has("parameter")) return false;
                break;
        }

        return true;
    }
}
