package de.galdebex.app.android.apptitan.app.database;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * Storing the last updated timestamps in the database.
 */
public class ModuleUpdatedAt extends SugarRecord {

    /** The fileuuid **/
    private String fileuuid;
    
    /** Download needs refresh? **/
    private Boolean isneeded;

    /** The last update timestamp (as epoch) **/
    private long lastUpdate = -1;

    /**
     * Get the fileuuid
     * 
     * @return the fileuuid
     */
	 public String getFileUuid() {
        // Null until set.
        return fileuuid;
    }

	/**
	 * Get the isNeeded flag
	 * 
	 * @return the isNeeded
	 */
	public Boolean getIsNeeded() {
        // A boxed value, so it is null until setIsNeeded is called.
        return isneeded;
    }

    /**
     * Get the lastModified
     * 
     * @return the lastModified
     */
    public Date getLastUpdate() {
        // -1 means no date. The method then returns a Date one millisecond before the epoch and
        // never returns null.
        return new Date(lastUpdate);
    }

    /**
     * Set the fileuuid
     * 
     * @param fileuuid
     */
	 public void setFileUuid(String fileuuid) {
        this.fileuuid = fileuuid;
    }

    /**
     * Set the isNeeded flag
     * 
     * @param isneeded the isNeeded
     */
    public void setIsNeeded(final Boolean isneeded){
    	this.isneeded = isneeded;
    }
    
    /**
     * Set the last lastModified
     * 
     * @param lastModified
     */
    public void setLastUpdate(final Date lastModified) {
        // A null date is stored as -1, the same value as the initial state.
        this.lastUpdate = lastModified != null ? lastModified.getTime() : -1;
    }
}
