/*
 * Wraps one form row's server JSON and adds local state for it: the value the user entered, an
 * attached file and an enabled flag. Label and type are read lazily from the JSON and cached, but
 * a value set earlier through a setter wins over the JSON.
 */
package de.galdebex.app.android.apptitan.app.modules.form.field;

import java.io.File;

import org.json.JSONObject;

/**
 * Form Field
 * <p/>
 * This class holds the field passed by the server
 *
 */
public class FormField {
    private JSONObject json;
    private String label;
    private String type;
    /**
     * Starts as an empty string rather than null, so getValue returns "" until a value is set.
     */
    private String value = "";
    private File file = null;
    private boolean enabled = false;

    public FormField() {
    }

    public FormField(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean mEnabled) {
        this.enabled = mEnabled;
    }

    public String getLabel() {
        // Reads the JSON only once the label is still unset, so a row with null JSON must have
        // setLabel called first. optString yields "" for a missing key, and that "" is cached too.
        if (this.label == null) this.label = this.json.optString("label");

        return this.label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        // Not cached, and it needs non-null JSON.
        return this.json.optString("name");
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        // A null JSON with no explicit type gives null, which is the marker for the empty-state
        // row. A missing "type" key gives "" instead.
        if (this.type == null) {
            if (this.json == null) return null;

            this.type = this.json.optString("type");
        }
        return this.type;
    }

    public boolean isRequired() {
        // Returns false when "required" is absent.
        return this.json.optBoolean("required");
    }

    public String getValue() {
        return this.value;
    }

    public File getFile() {
        return this.file;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
