/*
 * Carries one row of a district's schedule, either a date header or a single garbage variant on
 * that date, as built by ScheduleLoadTask and shown by ScheduleViewHolder. It is Serializable so
 * it can go through Java serialization.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.model;

import java.io.Serializable;

public class ScheduleItem implements Serializable {

    private String districtTitle;
    private int districtId;
    private String title;
    private String moduleId;
    /**
     * Day in dd.MM.yyyy form, already reformatted by ScheduleLoadTask.
     */
    private String date;
    /**
     * Epoch milliseconds of that day as a decimal string, derived from the date field.
     */
    private String timestamp;
    /**
     * Variant id from the JSON; ScheduleViewHolder maps 1 to 5 to icons, and header rows keep 0.
     */
    private int garbageType;

    private boolean placeholder;
    private boolean header;

    public String getDistrictTitle() {
        return districtTitle;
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

    public String getDate() {
        return date;
    }

    public void setGarbageType(int garbageType) {
        this.garbageType = garbageType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public int getGarbageType() {
        return garbageType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isHeader() { return this.header; }
}
