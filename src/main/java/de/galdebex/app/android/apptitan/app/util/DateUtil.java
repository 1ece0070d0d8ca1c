package de.galdebex.app.android.apptitan.app.util;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static String tag = "appTITAN:DateUtil";

    /**
     * Parses a string with the given simpledateformat to a new date and formats the result with the given format
     */
    public static String parseAndFormat(String datestring, String inputformat, String outputformat, Locale locale){
        Date date = parseDate(datestring, inputformat, locale);
        // Returns null when the input does not match inputformat.
        return date != null ? formatDate(date, outputformat, locale) : null;
    }

    /**
     * Format the given date to the specified format
     */
    public static String formatDate(Date date, String format, Locale locale){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        // The pattern is compiled before the null check, so an invalid pattern throws
        // IllegalArgumentException even for a null date.
        return date != null ? dateFormat.format(date) : null;
    }

    /**
     * Parses a string with the given simpledateformat to a new date
     */
    public static Date parseDate(String datestring, String format, Locale locale){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        Date parsed = null;
        try{
            // Parse failures are swallowed; callers see them only as a null return.
            parsed = dateFormat.parse(datestring);
        }catch(ParseException e){ }
        return parsed;
    }

    /**
     * Returns the local weekday name of the date parsed from datestring with the specified date format
     */
    public static String getWeekdayName(String dateString, String dateformat, Locale locale){
        String weekday = "";
        Date date = parseDate(dateString, dateformat, locale);
        // A date string that does not match dateformat gives the empty weekday.
        if(date == null) return weekday;
        // The weekday is computed in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK always lies between SUNDAY and SATURDAY, so one case matches for any parsed
        // date.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch(day){
            case Calendar.MONDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.monday); break;
            case Calendar.TUESDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.tuesday); break;
            case Calendar.WEDNESDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.wednesday); break;
            case Calendar.THURSDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.thursday); break;
            case Calendar.FRIDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.friday); break;
            case Calendar.SATURDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.saturday); break;
            case Calendar.SUNDAY: weekday = TitanApp.getInstance().getResources().getString(R.string.sunday); break;
        }
        return weekday;
    }

}
