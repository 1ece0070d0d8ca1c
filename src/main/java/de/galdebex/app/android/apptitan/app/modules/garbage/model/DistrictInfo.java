/*
 * Serializable holder pairing a district's id and title with one ScheduleItem. It has plain
 * accessors with no checks, so fields stay 0 or null until set, and the schedule must itself be
 * serializable for the object to serialize.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.model;

import java.io.Serializable;

public class DistrictInfo implements Serializable {
    private int id;
    private String title;
    private ScheduleItem schedule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSchedule(ScheduleItem schedule) {
        this.schedule = schedule;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ScheduleItem getSchedule() {
        return schedule;
    }

    public String getTitle() {
        return title;
    }
}
