/*
 * Serializable holder for one district's display name, numeric id, owning module id and
 * placeholder flag.
 */
package de.galdebex.app.android.apptitan.app.modules.garbage.model;

import java.io.Serializable;

/**
 * id and moduleId are the values the district detail screen is opened with.
 */
public class District implements Serializable {

    /**
     * Filled from the JSON "title" key by DistrictListTask, not from a "name" key.
     */
    private String name;
    private String moduleId;
    private int id;
    /**
     * DistrictListTask never sets this, so districts it parses keep the default false.
     */
    private boolean placeholder;

    public String getName() {
        return this.name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public int getId() {
        return id;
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
