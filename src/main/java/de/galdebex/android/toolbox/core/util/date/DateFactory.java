/*
 * Creates DateParser instances from a string with a pattern, a Date or a Calendar. An unparsable
 * string or a null date yields a parser with a null calendar instead of an exception, and
 * DateParser.format then returns null. The package-visible defaults are shared with DateParser.
 */
package de.galdebex.android.toolbox.core.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFactory {

    static String defaultFormat = "dd.MM.yyyy HH:mm:ss";
    static Locale defaultLocale = Locale.getDefault();

    public static DateParser parse(String start, String startFormat) {
        return parse(start, startFormat, defaultLocale);
    }

    /**
     * startLocale only affects parsing; the resulting Calendar is built with defaultLocale through
     * of(Date).
     */
    public static DateParser parse(String start, String startFormat, Locale startLocale) {

        SimpleDateFormat simpleDateFormat = null;

        try {
            // startFormat must be a valid pattern; SimpleDateFormat rejects an invalid one with an
            // IllegalArgumentException, which this catch does not handle.
            simpleDateFormat = new SimpleDateFormat(startFormat, startLocale);
            Date date = simpleDateFormat.parse(start);

            return of(date);
        } catch (ParseException e) {
            // unparsable input yields a parser without calendar
        }

        // The cast selects the Calendar overload of of.
        return of((Calendar)null);
    }

    public static DateParser of(Calendar calendar) {
        return new DateParser(calendar);
    }

    public static DateParser of(Date date) {
        return of(date, defaultLocale);
    }

    public static DateParser of(Date date, Locale locale) {

        if (date == null) {
            return new DateParser((Calendar) null);
        }

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);

        return new DateParser(calendar);
    }
}
