/*
 * Builds one event entry from a JSON object. The constructor stores the caller's flags and calls
 * populate, which copies the text fields (blank ones become null), the file id, the full-time flag
 * and two dates into fields. parseDate builds the start and end dates from an appointment object
 * that supplies the day and an optional time object that supplies the clock time, both read in the
 * appointment's own time zone. The format methods then turn the stored dates into display strings,
 * partly through TitanApp.formatDate and partly with fixed German patterns. setStartDate and
 * setEndDate overwrite the parsed values, so any formatting done after them uses the new dates.
 */
package de.galdebex.app.android.apptitan.app.modules.event;

import android.content.Context;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {

    private Context context;
    /**
     * Passed in by the caller and returned by isSectionHeader; populate does not read it from the
     * JSON.
     */
    private boolean sectionHeader;
    private boolean highlighted;
    private TitanApp app;
    private JSONObject json;
    private int id;
    private String title;
    private String description;
    private String street;
    private String zipCode;
    private String city;
    private String country;
    private String location;
    private String link;
    private String fileId;
    private Date endDate;
    private Date startDate;
    private boolean fullTime;

    /**
     * populate runs last because it needs app and json to be set. A null json leaves id at 0 and
     * every parsed string and date at null.
     */
    public EventData(Context context, JSONObject json, boolean sectionHeader, boolean highlighted) {
        app = TitanApp.getInstance();
        endDate = null;
        startDate = null;
        fullTime = false;
        this.context = context;
        this.json = json;
        this.sectionHeader = sectionHeader;
        this.highlighted = highlighted;
        populate();
    }

    /**
     * Takes the calendar day from appointmentObject and the hour, minute, second and millisecond
     * from timeObject, both parsed as "yyyy-MM-dd HH:mm:ss" in the appointment's zone. For
     * example, an appointment text at 00:00:00 and a time text at 14:30:00 on any other day give
     * 14:30:00 on the appointment's day. Returns null only when appointmentObject is null.
     */
    private Date parseDate(JSONObject appointmentObject, JSONObject timeObject) {
        if (appointmentObject == null)
            return null;

        //define timezones

        TimeZone localTZ = TimeZone.getDefault();
        TimeZone appTZ = localTZ;
        // The null fallback keeps the device zone when the JSON has no "timezone" key.
        String tz = appointmentObject.optString("timezone", null);
        if(tz != null)
            appTZ = TimeZone.getTimeZone(tz);

        //reference datettimes for parsing origin data
        SimpleDateFormat refDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Both texts are read in appTZ, so the same digits mean different instants for different
        // "timezone" values.
        refDateTime.setTimeZone(appTZ);

        SimpleDateFormat refDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        refDateTimeLocal.setTimeZone(localTZ);

        //get date object from json data
        Calendar dateCal = Calendar.getInstance(appTZ);
        String dateJson = appointmentObject.optString("date");
        if (dateJson != null) {
            Date originDateOld;
            try {
                originDateOld = refDateTime.parse(dateJson);
                dateCal.setTime(originDateOld);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            //get time object from json data
            Calendar timeCal = Calendar.getInstance(appTZ);
            // With no time object, or with time text that does not parse, the time of day stays
            // whatever the date text held.
            if(timeObject != null) {
                dateJson = timeObject.optString("date");
                if(dateJson != null) {
                    Date originTimeOld = null;
                    try {
                        originTimeOld = refDateTime.parse(dateJson);
                        timeCal.setTime(originTimeOld);

                        //set exact time to current date
                        dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                        dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                        dateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
                        dateCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            return dateCal.getTime();
        }

        return null;
    }

    /**
     * getJSONObject throws when "file" is missing or is not an object, so that case falls through
     * to null. A file object without "string_id" also gives null.
     */
    private String readFileId() {
        try {
            JSONObject fileJson = json.getJSONObject("file");
            if(fileJson != null) {
                return fileJson.optString("string_id", null);
            }
        } catch (JSONException e) {
            // no file object attached
        }

        return null;
    }

    /**
     * Any input that TitanApp.isValidString rejects becomes null, so the getters return either
     * usable text or null.
     */
    public String nullIfBlank(String input) {
        if(!app.isValidString(input))
            return null;

        return input;
    }

    /**
     * Reads "is_full_time" from the JSON again rather than using the fullTime field. A full-time
     * event shows only the start date, with true as formatDate's second argument. Otherwise the
     * start and end are joined by " - ", or the start alone is used when there is no end, with
     * !time_separated as the flag. Returns null when the event is not full time and startDate is
     * null.
     */
    public String formatDateRange(boolean time_separated) {
        //write date header
        boolean full_time = json.optBoolean("is_full_time");

        String mainDate = null;
        if (full_time == true) {
            mainDate = app.formatDate(startDate, true);
        } else {
            if (startDate != null && endDate != null)
                mainDate = app.formatDate(startDate, !time_separated) + " - "
                        + app.formatDate(endDate, !time_separated);
            else if (startDate != null)
                mainDate = app.formatDate(startDate, !time_separated);
        }

        return mainDate;
    }

    public void populate() {
        if(json == null)
            return;

        // A missing or non-numeric "id" gives -1.
        id = json.optInt("id", -1);
        title = nullIfBlank(json.optString("title"));
        description = nullIfBlank(json.optString("description"));
        street = nullIfBlank(json.optString("street"));
        zipCode = nullIfBlank(json.optString("zip_code"));
        city = nullIfBlank(json.optString("city"));
        country = nullIfBlank(json.optString("country"));
        location = nullIfBlank(json.optString("location"));
        link = nullIfBlank(json.optString("link"));
        fileId = readFileId();

        // Start and end are parsed separately. A missing "appointment_to" leaves endDate null, and
        // formatDateRange and formatEndTime then treat the event as having no end.
        JSONObject timeStart = json.optJSONObject("time_from");
        JSONObject apStart = json.optJSONObject("appointment_from");
        startDate = parseDate(apStart, timeStart);

        JSONObject timeEnd = json.optJSONObject("time_to");
        JSONObject apEnd = json.optJSONObject("appointment_to");
        endDate = parseDate(apEnd, timeEnd);

        //check if full time
        fullTime = json.optBoolean("is_full_time");
    }

    public void setEndDate(Date date) {
        endDate = date;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getLocation() {
        return location;
    }

    public String getLink() {
        return link;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isFullTime() {
        return fullTime;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Parses the raw "appointment_from" date again in the device zone, ignoring its "timezone".
     * The result can differ from getStartDate(). The output is a German month abbreviation plus
     * the year, or null when the date does not parse.
     */
    public String formatStartMonth() {
        JSONObject appointment = json.optJSONObject("appointment_from");
        if (appointment == null)
            return null;

        String startDateJson = appointment.optString("date");
        SimpleDateFormat refDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

        Date startDate = null;
        try {
            startDate = refDateTime.parse(startDateJson);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        // formatted in local timezon
        SimpleDateFormat refDateTimeLocal = new SimpleDateFormat("MMM yyyy", Locale.GERMAN);
        return refDateTimeLocal.format(startDate);
    }

    /**
     * Formats the stored startDate, whether it came from parseDate or from setStartDate. The
     * output is a two-digit day, month and year, a dash, the 24-hour time, then the app's o'clock
     * string resource. Returns null when there is no start.
     */
    public String formatStartTime() {
        if (startDate == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy - HH:mm", Locale.GERMAN);
        String oclock = context.getResources().getString(R.string.event_detail_oclock_addition);
        return sdf.format(startDate) + " " + oclock;
    }

    /**
     * Uses the same pattern and suffix as formatStartTime, applied to endDate.
     */
    public String formatEndTime() {
        if (endDate == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy - HH:mm", Locale.GERMAN);
        String oclock = context.getResources().getString(R.string.event_detail_oclock_addition);
        return sdf.format(endDate) + " " + oclock;
    }
}
