package de.galdebex.app.android.apptitan.app.database;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * Storing the scan results in the database
 */
public class PreviewScan extends SugarRecord {

    /** The appName **/
    private String appName;

    /** The date at which the scan occurred **/
    private Long scandate;

    /** The preview token value **/
    private String scanValue;

    /** The iconPath **/
    private String iconPath;

    /** Is favorite value **/
    @Column(name = "isfavorite")
    private Boolean isFavorite;

    /**
     * Get the appName
     * 
     * @return the appName
     */
    public String getAppName() {
        // PreviewScanner fills this from the "appname" field of the setup response.
        return appName;
    }

    /**
     * Get the iconPath
     * 
     * @return the iconPath
     */
    public String getIconPath() {
        // PreviewScanner does not set this, so records written there have a null iconPath.
        return iconPath;
    }

    /**
     * Get the isFavorite
     * 
     * @return the isFavorite
     */
    public Boolean getIsFavorite() {
        // Null until set. PreviewScanner always stores false for new scans.
        return isFavorite;
    }

    /**
     * Get the scanDate
     * 
     * @return the scanDate
     */
    public Long getScanDate() {
        // Epoch milliseconds, as written by PreviewScanner with System.currentTimeMillis(). Null
        // if never set.
        return scandate;
    }

    /**
     * Get the scanValue
     * 
     * @return the scanValue
     */
    public String getScanValue() {
        return scanValue;
    }

    /**
     * Set the appName
     * 
     * @param value the app name
     */
    public void setAppName(String value) {
        this.appName = value;
    }

    /**
     * Set the iconPath
     *
     * @param value the iconPath
     */
    public void setIconPath(String value) {
        this.iconPath = value;
    }

    /**
     * Set the isFavorite
     * 
     * @param favorite the isFavorite
     */
    public void setIsFavorite(final Boolean favorite) {
        this.isFavorite = favorite;
    }

    /**
     * Set the scanDate
     * 
     * @param scanDate
     */
    public void setScanDate(final Long scanDate) {
        this.scandate = scanDate;
    }

    /**
     * Set the scanValue
     * 
     * @param value the scanValue
     */
    public void setScanValue(final String value) {
        // Holds the token that was passed to requestPreviewToken.
        this.scanValue = value;
    }
    
}
