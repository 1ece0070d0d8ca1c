package de.galdebex.app.android.apptitan.app.data;

import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.util.ConfigValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datenshema-Hilfsklasse für App-Konfiguration
 */
public class AppConfig {

    private boolean valid;

    private JSONObject config;
    private JSONObject styles;
    private JSONArray tabs;
    private JSONObject navigation;

    public JSONObject getStyles() {
        return styles;
    }

    /**
     * Uses jsonConst when given. Otherwise it falls back to the cached "config" file, which is
     * read only while no preview runs. During a preview, this.config keeps whatever an
     * earlier load stored.
     */
    public boolean load(JSONObject jsonConst) {

        // Reset first so that every early return leaves isValid() false.
        valid = false;

        if(jsonConst == null) {
            // Versuche config.json als Fallback zu nutzen

            JsonFileCache cache = new JsonFileCache();
            if(!TitanApp.getInstance().getPreviewScanner().isActive()) {
                this.config = cache.readJsonObject("config");
            }

            if (this.config == null) {
                // With no config at all, the stored lastupdate is reset to a fixed early timestamp
                // before returning false.
                TitanApp.getInstance().getConfig().getAppContext().setProperty("lastupdate", "2000-01-01 01:00:00");
                return false;
            }
        }
        else {
            this.config = jsonConst;
        }

        ConfigValidator validator = new ConfigValidator();
        valid = validator.isValidStylesConfig(this.config);


        // These fields are filled whatever the validation result; isValid() only reports whether
        // the styles check passed. Without styles there is no navigation either.
        styles = this.config.optJSONObject("styles");
        navigation = styles == null ? null : styles.optJSONObject("navigation");
        tabs = this.config.optJSONArray("tabs");

        return valid;
    }

    public JSONObject getNavigation() {
        return navigation;
    }

    public JSONArray getTabs() {
        return tabs;
    }

    /**
     * True once a config was loaded.
     */
    public boolean hasConfig() {
        return config != null;
    }

    /**
     * True when the loaded config holds tabs.
     */
    public boolean hasData() {
        return tabs != null && tabs.length() > 0;
    }

    public boolean isValid() {
        return valid;
    }
}
