package de.galdebex.app.android.apptitan.app.database;

import com.orm.SugarRecord;

/**
 * Storing the scan results in the database
 */
public class QrCodeScan extends SugarRecord {

	/** The date at which the scan occurred **/
	private Long scandate;

	/** The favorite indictor **/
	private Boolean isfavorite;

	/** The qrcode value **/
	private String scanValue;

	/**
	 * Get the isFavorite
	 * 
	 * @return the isFavorite
	 */
	public Boolean getIsFavorite() {
		// A boxed value, so it is null until setIsFavorite is called.
		return isfavorite;
	}

	/**
	 * Get the scanDate
	 * 
	 * @return the scanDate
	 */
	public Long getScanDate() {
		// Null until set, so callers that unbox it must handle null.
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
	 * Set the isFavorite
	 * 
	 * @param favorite the isFavorite
	 */
	public void setIsFavorite(final Boolean favorite) {
		this.isfavorite = favorite;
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
		// Stores the value as given, including null.
		this.scanValue = value;
	}
}
