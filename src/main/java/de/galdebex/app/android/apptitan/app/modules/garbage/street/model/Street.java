/*
 * Plain data holder for one street entry. It ties a street title to its district and to the module
 * it was loaded for, and carries a flag for placeholder rows.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.street.model;

import java.io.Serializable;

/**
 * Serializable, so any added field must be serializable too. districtId stays 0 and placeholder stays
 * false until set.
 */
public class Street implements Serializable {

    private String title;
    private boolean placeholder;
    /**
     * Passed on to the district detail screen when a street row is tapped.
     */
    private int districtId;
    private String districtTitle;
    /**
     * Set by the loader for each street, so that the detail screen opens within the same module.
     */
    private String moduleId;

    public String getTitle() {
        return title;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public String getDistrictTitle() {
        return districtTitle;
    }

    public void setDistrictTitle(String districtTitle) {
        this.districtTitle = districtTitle;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
