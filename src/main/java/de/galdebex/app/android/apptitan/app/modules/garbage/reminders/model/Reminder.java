/*
 * Holds one list row's data through plain getters and setters, with no logic of its own. Unset
 * ints read as 0, strings as null and flags as false. A header row that sets only the title and
 * header flag therefore reports district and variant id 0. The three flags are separate booleans
 * set one by one, and each has its own getter.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.reminders.model;

import java.io.Serializable;

/**
 * One row of the reminder list. It is either a district header with only a title or a variant
 * entry with district, variant and module ids. Serializable, so every field must stay
 * serializable.
 */
public class Reminder implements Serializable {

    private String districtTitle;
    /**
     * 0 when unset, as on district header rows.
     */
    private int districtId;
    private String title;
    /**
     * Identifies the variant within its district; it is sent as "variant_id" when one reminder is
     * removed.
     */
    private int variantId;
    /**
     * A string, not an int; the requests send it under the "id" key.
     */
    private String moduleId;

    /**
     * Row-kind flags, all false by default and changed only through their setters.
     */
    private boolean placeholder;
    private boolean districtHeader;
    private boolean listHeader;

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setDistrictTitle(String districtTitle) {
        this.districtTitle = districtTitle;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public int getVariantId() {
        return variantId;
    }

    public void setVariantId(int variantId) {
        this.variantId = variantId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDistrictHeader(boolean districtHeader) {
        this.districtHeader = districtHeader;
    }

    public String getDistrictTitle() {
        return districtTitle;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setListHeader(boolean listHeader) {
        this.listHeader = listHeader;
    }

    public String getTitle() {
        return title;
    }

    public String getModuleId() {
        return moduleId;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isDistrictHeader() {
        return districtHeader;
    }

    public boolean isListHeader() {
        return listHeader;
    }
}
